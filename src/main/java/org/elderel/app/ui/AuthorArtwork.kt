/*
 * Loads author artwork bitmaps, shows them as plain or desaturated images, and turns sets of
 * portraits into an animated particle field. Bitmap loading goes through rememberArtworkBitmap
 * with a caller-supplied loader, and a failed load is retried when the lifecycle next resumes;
 * rememberArtworkAspectRatio and ArtworkImage both read that state. For particles, loadPortrait
 * samples each bitmap into a fixed number of coloured points through samplePortrait, pointAt and
 * spatialOrder. rememberParticlePortraits gathers those portraits in input order, and
 * rememberAllAuthorsParticleState advances a saved two-part clock frame by frame.
 * AllAuthorsParticles reads that state while drawing, so clock ticks redraw only the canvas, and
 * the field holds still when the animator duration scale is zero.
 */
package org.elderel.app.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import org.elderel.app.data.RemoteImageDataStore
import org.elderel.app.data.loadVisibleImageWithRetry

private suspend fun loadAuthorPortrait(assets: AssetManager, path: String): ParticlePortrait =
    ArtworkCache.portrait(assets, path)

private suspend fun loadArtworkBitmap(path: String, currentLoad: State<suspend (String) -> Bitmap>): Bitmap =
    currentLoad.value(path)

/** Samples the particle portrait of [asset]; null when it does not decode or has no visible pixels. */
internal suspend fun loadPortrait(assets: AssetManager, asset: String): ParticlePortrait? {
    val bitmap = ArtworkCache.bitmap(assets, asset) ?: return null
    // Reads every pixel as a packed ARGB int in row order, the layout that samplePortrait and
    // pointAt index as y * width + x.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    // An image whose opaque pixels yield no sample points gives null instead of an empty portrait.
    return samplePortrait(bitmap.width, bitmap.height, pixels).takeIf { it.isNotEmpty() }?.let(::ParticlePortrait)
}

private fun CoroutineScope.launchMissingPortraits(
    paths: List<String>,
    prepared: SnapshotStateMap<String, ParticlePortrait>,
    currentLoad: State<suspend (String) -> ParticlePortrait>,
) {
    paths.filterNot(prepared::containsKey).forEach { path ->
        launch {
            val portrait = try {
                currentLoad.value(path)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A portrait that fails to load is skipped.
                null
            }
            currentCoroutineContext().ensureActive()
            if (portrait != null) prepared[path] = portrait
        }
    }
}

/**
 * Pixels with an alpha of at least 160 out of 255 count as visible; fainter ones are ignored by
 * both counting and sampling.
 */
private const val OPAQUE_ALPHA = 160

/**
 * The portrait clock is stored at index 0 and the ambient clock at index 1; restore must read them
 * in the same order.
 */
private val ParticleClockSaver: Saver<ParticleClock, DoubleArray> = Saver(
    save = { doubleArrayOf(it.portrait, it.ambient) },
    restore = { ParticleClock(it[0], it[1]) },
)

/** Warms the cache for [imageAsset]; remote download failures are ignored. */
suspend fun prepareArtwork(
    assets: AssetManager,
    imageAsset: String?,
) {
    if (imageAsset == null) return
    if (!imageAsset.isRemoteArtwork()) {
        // A local asset is only decoded into the cache here; the returned bitmap is dropped.
        ArtworkCache.bitmapOrNull(assets, imageAsset)
        return
    }

    try {
        RemoteImageDataStore.shared.data(imageAsset)
    } catch (error: CancellationException) {
        // Cancellation is rethrown so a cancelled caller stops instead of treating it as a failed
        // preload.
        throw error
    } catch (_: Exception) {
        // Preloading is best effort.
    }
}

/**
 * The prefix check is case-sensitive, so an upper-case scheme is treated as a local asset.
 */
internal fun String.isRemoteArtwork(): Boolean =
    startsWith("https://") || startsWith("http://")

/**
 * Width-to-height ratio of the decoded artwork. [fallback] is used while no
 * bitmap is available; a fallback that is not a positive finite number gives 1.
 */
@Composable
fun rememberArtworkAspectRatio(
    imageAsset: String?,
    fallback: Float = 1f,
): State<Float> {
    val assets = LocalContext.current.applicationContext.assets
    // Keyed on the asset manager so the loader lambda keeps its identity across recompositions.
    val load = remember<suspend (String) -> Bitmap?>(assets) {
        { path: String -> ArtworkCache.bitmap(assets, path) }
    }
    val bitmap = rememberArtworkBitmap(imageAsset, load).value
    // Example: a 300 by 200 bitmap gives 1.5; with no bitmap and a fallback of NaN or -2, the
    // result is 1.
    return rememberUpdatedState(
        bitmap?.let { it.width.toFloat() / it.height }
            ?: fallback.takeIf { it.isFinite() && it > 0f }
            ?: 1f,
    )
}

/**
 * Loads [imageAsset] with [load] while composed. A failed load is retried when
 * the lifecycle resumes.
 */
@Composable
fun rememberArtworkBitmap(
    imageAsset: String?,
    load: suspend (String) -> Bitmap?,
): State<Bitmap?> {
    // All three states are keyed on imageAsset, so a new asset starts with no bitmap, no failure
    // and a zero retry count.
    val bitmap = remember(imageAsset) { mutableStateOf<Bitmap?>(null) }
    val failed = remember(imageAsset) { mutableStateOf(false) }
    val retrySignal = remember(imageAsset) { mutableIntStateOf(0) }
    // The newest loader is used without restarting the load when it changes.
    val latestLoad = rememberUpdatedState(load)
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, imageAsset) {
        // Only a resume after a failed load triggers a retry; bumping retrySignal restarts the
        // LaunchedEffect below.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && failed.value) {
                failed.value = false
                retrySignal.intValue += 1
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(imageAsset, retrySignal.intValue) {
        // A blank asset is never loaded, and a bitmap already held is kept, so a signal bump after
        // a success does nothing.
        if (imageAsset.isNullOrBlank() || bitmap.value != null) return@LaunchedEffect
        failed.value = false
        val loadedBitmap = try {
            // The URL is passed only for http or https assets; local paths get null.
            loadVisibleImageWithRetry(
                load = { latestLoad.value(imageAsset) },
                imageUrl = imageAsset.takeIf { it.isRemoteArtwork() },
            )
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // A failed load leaves the image empty until the next retry.
            null
        }
        // If the effect was cancelled during the load, for example because imageAsset changed,
        // this throws before the stale result is stored.
        currentCoroutineContext().ensureActive()
        bitmap.value = loadedBitmap
        // A null result marks failure, which the resume observer turns into the next retry.
        failed.value = loadedBitmap == null
    }
    return bitmap
}

/**
 * Shows the artwork, or an empty box with the same modifier while it is not
 * loaded. [onAspectRatio] receives the ratio of each loaded bitmap.
 */
@Composable
fun ArtworkImage(
    imageAsset: String?,
    modifier: Modifier = Modifier,
    saturation: Float = 1f,
    contentScale: ContentScale = ContentScale.Fit,
    onAspectRatio: (Float) -> Unit = {},
) {
    val assets = LocalContext.current.applicationContext.assets
    val latestOnAspectRatio = rememberUpdatedState(onAspectRatio)
    val load = remember<suspend (String) -> Bitmap?>(assets) {
        { path: String -> ArtworkCache.bitmap(assets, path) }
    }
    val bitmap = rememberArtworkBitmap(imageAsset, load).value
    // Runs once per distinct bitmap, so recomposition does not repeat the callback; while the
    // bitmap is null nothing is reported.
    LaunchedEffect(bitmap) {
        bitmap?.let { latestOnAspectRatio.value(it.width.toFloat() / it.height) }
    }
    // Saturation 1 needs no filter; 0 gives grayscale, which is what the grayscale flags below
    // pass in.
    val colorFilter = remember(saturation) {
        if (saturation == 1f) null
        else ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(saturation) })
    }
    if (bitmap == null) {
        // The placeholder takes the same modifier, so the layout size does not jump when the image
        // arrives.
        Box(modifier)
        return
    }
    // Wraps the bitmap once per bitmap instance rather than on every recomposition.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }
    Image(
        bitmap = imageBitmap,
        contentDescription = null,
        modifier = modifier,
        contentScale = contentScale,
        colorFilter = colorFilter,
    )
}

@Composable
fun AuthorPortrait(
    imageAsset: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    grayscale: Boolean = false,
) {
    // Example: a size of 40 dp gives a 40 dp box with a 60 dp image centred in it, overflowing by
    // 10 dp on each side.
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        // The image is larger than the box and may overflow it without
        // changing the box's size.
        ArtworkImage(
            imageAsset = imageAsset,
            modifier = Modifier
                .wrapContentSize(unbounded = true)
                .requiredSize(size * 1.5f),
            saturation = if (grayscale) 0f else 1f,
        )
    }
}

/**
 * Unlike AuthorPortrait, the image is fitted inside the given size and never overflows it.
 */
@Composable
fun AuthorArtwork(
    imageAsset: String?,
    size: Dp,
    modifier: Modifier = Modifier,
    grayscale: Boolean = false,
) {
    ArtworkImage(
        imageAsset = imageAsset,
        modifier = modifier.size(size),
        saturation = if (grayscale) 0f else 1f,
    )
}

@Composable
fun rememberParticlePortraits(
    imageAssets: List<String>,
    load: suspend (String) -> ParticlePortrait?,
): State<List<ParticlePortrait>> {
    // Blank names are dropped and duplicates removed, keeping first-seen order; for example a,
    // blank, b, a becomes a, b.
    val normalizedAssets = remember(imageAssets) {
        imageAssets.filter(String::isNotBlank).distinct()
    }
    // Not keyed, so portraits that are already loaded survive a change of the asset list.
    val loadedPortraits = remember { mutableStateMapOf<String, ParticlePortrait>() }
    val latestLoad = rememberUpdatedState(load)

    LaunchedEffect(normalizedAssets) {
        // Portraits of assets that are no longer listed are dropped before new loads start.
        loadedPortraits.keys.retainAll(normalizedAssets.toSet())
        // Loads of missing assets run in parallel and the scope waits for all of them; a null
        // result leaves that asset out.
        coroutineScope {
            for (asset in normalizedAssets) {
                if (asset in loadedPortraits) continue
                launch {
                    val portrait = latestLoad.value(asset) ?: return@launch
                    loadedPortraits[asset] = portrait
                }
            }
        }
    }

    // Yields loaded portraits in asset order, skipping any still loading or failed, and updates as
    // each load lands.
    return remember(normalizedAssets) {
        derivedStateOf {
            normalizedAssets.mapNotNull { loadedPortraits[it] }
        }
    }
}

@Composable
fun rememberAllAuthorsParticleState(
    imageAssets: List<String>,
    isAdvancing: Boolean,
    isVisible: Boolean,
): AllAuthorsParticleState {
    val assets = LocalContext.current.applicationContext.assets
    // Sampling reads every pixel, so it runs on the IO dispatcher, off the main thread.
    val load = remember<suspend (String) -> ParticlePortrait?>(assets) {
        { asset: String -> withContext(Dispatchers.IO) { loadPortrait(assets, asset) } }
    }
    val portraits = rememberParticlePortraits(imageAssets, load)
    val isForeground = rememberForegroundState()
    val reducedMotion = rememberUpdatedState(rememberReducedMotion())
    val latestIsAdvancing = rememberUpdatedState(isAdvancing)
    // rememberSaveable restores the clock after recreation, so the animation resumes where it was
    // instead of restarting at the first portrait.
    val clock = rememberSaveable(stateSaver = ParticleClockSaver) { mutableStateOf(ParticleClock()) }

    // The loop restarts whenever a key changes and runs only while resumed, visible, with motion
    // allowed and at least one portrait; otherwise the clock stays frozen.
    LaunchedEffect(isForeground, reducedMotion.value, isVisible, portraits.value) {
        if (!isForeground || reducedMotion.value || !isVisible || portraits.value.isEmpty()) {
            return@LaunchedEffect
        }
        // Zero means no frame has been seen yet, so the first frame after each restart only
        // records its time and adds nothing.
        var previousFrameNanos = 0L
        while (true) {
            withFrameNanos { frameNanos ->
                if (previousFrameNanos == 0L) {
                    previousFrameNanos = frameNanos
                } else if (frameNanos - previousFrameNanos >= 32_000_000L) {
                    val elapsedSeconds = minOf(
                        (frameNanos - previousFrameNanos) / 1_000_000_000.0,
                        0.1,
                    )
                    previousFrameNanos = frameNanos
                    val current = clock.value
                    // The portrait clock, which picks and morphs portraits, advances only while
                    // isAdvancing is true; the ambient clock behind the wave motion always
                    // advances. isAdvancing is read through updated state, so toggling it does not
                    // restart the loop.
                    clock.value = ParticleClock(
                        current.portrait + if (latestIsAdvancing.value) elapsedSeconds else 0.0,
                        current.ambient + elapsedSeconds,
                    )
                }
            }
        }
    }

    // The keys are State objects that stay the same, so one state object is kept and readers see
    // new values through it.
    return remember(portraits, clock, reducedMotion) {
        AllAuthorsParticleState(portraits = portraits, clock = clock, reduceMotion = reducedMotion)
    }
}

@Composable
fun AllAuthorsParticles(
    state: AllAuthorsParticleState,
    size: Dp,
    modifier: Modifier = Modifier,
    grayscale: Boolean = false,
) {
    // A fixed seed gives the same traits on every composition, one per particle index.
    val traits = remember { makeParticleTraits() }
    val edgeFadePaint = remember { Paint() }
    Canvas(modifier = modifier.size(size)) {
        // Values are read inside the draw block, so clock ticks redraw the canvas without
        // recomposing it.
        val portraits = state.portraits.value
        if (portraits.isEmpty()) return@Canvas

        val clock = state.clock.value
        val reducedMotion = state.reduceMotion.value
        // With reduced motion both clocks are 0, which shows the first portrait unmorphed and,
        // below, gives no drift and full brightness.
        val portraitClock = if (reducedMotion) 0.0 else clock.portrait
        val ambientClock = if (reducedMotion) 0.0 else clock.ambient
        // Each portrait is held for 3.2 s and then morphs into the next one for 2.4 s.
        val cycleLength = 5.6
        // Example: with 3 portraits and a portrait clock of 12.0, cycleProgress is 12.0,
        // currentIndex is 2, next wraps to 0, and withinCycle is 0.8, still in the hold.
        val cycleProgress = portraitClock % (portraits.size * cycleLength)
        val currentIndex = floor(cycleProgress / cycleLength).toInt().coerceIn(portraits.indices)
        val current = portraits[currentIndex].points
        val next = portraits[(currentIndex + 1) % portraits.size].points
        val withinCycle = cycleProgress % cycleLength
        val rawMorph = ((withinCycle - ParticleStyle.holdSeconds) / ParticleStyle.morphSeconds).coerceIn(0.0, 1.0)
        // Quintic smoothstep 6t^5 - 15t^4 + 10t^3, which eases in and out: t = 0.25 gives about
        // 0.104 and t = 0.5 gives 0.5.
        val morph = (rawMorph * rawMorph * rawMorph * (rawMorph * (rawMorph * 6 - 15) + 10)).toFloat()
        val radius = min(this.size.width, this.size.height) / 2f
        // The blend factor runs from 0 at a 32 dp canvas to 1 at 48 dp or more; a 40 dp canvas
        // gives 0.5, which puts the image height halfway between the compact and expanded heights.
        val range = ((min(this.size.width, this.size.height) - 32.dp.toPx()) / 16.dp.toPx()).coerceIn(0f, 1f)
        val baseImageHeight = ParticleStyle.compactImageHeight.toPx() +
            (ParticleStyle.expandedImageHeight - ParticleStyle.compactImageHeight).toPx() * range
        val imageHeight = baseImageHeight * ParticleStyle.portraitPositionScale
        // scale resizes drift and dot radius relative to the reference height; imageHeight
        // converts sample coordinates, which span one unit of image height, to pixels.
        val scale = baseImageHeight / ParticleStyle.referenceImageHeight
        val edgeFade = ParticleStyle.edgeFadeWidth.toPx()
        val origin = Offset(this.size.width / 2f, this.size.height / 2f)

        // The layer reaches edgeFade past every side, so particles near the border are kept until
        // the mask below fades them.
        drawIntoCanvas { canvas ->
            canvas.saveLayer(
                Rect(
                    -edgeFade,
                    -edgeFade,
                    this@Canvas.size.width + edgeFade,
                    this@Canvas.size.height + edgeFade,
                ),
                edgeFadePaint,
            )
            // The DstIn gradient keeps particles fully out to radius, then fades them to
            // transparent at radius plus edgeFade; with a radius of 100 px and an edgeFade of 20
            // px, the fade begins at stop 0.833.
            try {
                // Index i of the current and next portraits is paired; samplePortrait produces
                // exactly ParticleStyle.count points, matching the trait count.
                for (index in traits.indices) {
                    val from = current[index]
                    val to = next[index]
                    val trait = traits[index]
                    val luminance = mix(from.luminance, to.luminance, morph)
                    val phase = trait.speed * ambientClock + trait.phase
                    val horizontalWave = sin(phase)
                    val verticalWave = cos(0.86 * phase)
                    val breath = sin(0.38 * ambientClock)
                    // Horizontal sway grows with luminance and trait drift, so brighter particles
                    // swing wider, and it pulses with the slow breath wave; all drift scales with
                    // the image.
                    val horizontalDrift = if (reducedMotion) 0f else (
                        horizontalWave * 0.85 * 0.8f +
                            breath *
                            ((luminance - 0.4) * 7.0 + trait.drift * 5f) *
                            0.45 *
                            0.8f
                        ).toFloat() * scale
                    val verticalDrift = if (reducedMotion) 0f else
                        (verticalWave * 0.7 * 0.8f).toFloat() * scale
                    // Sample coordinates are centred on 0, so they act as offsets from the canvas
                    // centre.
                    val x = mix(from.x, to.x, morph) * imageHeight + horizontalDrift
                    val y = mix(from.y, to.y, morph) * imageHeight + verticalDrift
                    // Brightness flickers between 0.76 and 1.0 with the particle's phase.
                    val brightness = if (reducedMotion) 1f else
                        (sin(phase * 1.4) * 0.12 + 0.88).toFloat()
                    // Grayscale uses the morphed luminance in all three channels instead of the
                    // colour.
                    val rgb = if (grayscale) {
                        Triple(luminance, luminance, luminance)
                    } else {
                        Triple(
                            mix(from.red, to.red, morph),
                            mix(from.green, to.green, morph),
                            mix(from.blue, to.blue, morph),
                        )
                    }

                    // The size factor is floored at 0.08, so no particle shrinks to nothing,
                    // whatever its variation.
                    drawCircle(
                        color = Color(
                            rgb.first,
                            rgb.second,
                            rgb.third,
                            alpha = brightness * ParticleStyle.opacity,
                        ),
                        radius = ParticleStyle.pointDiameter / 2f * scale *
                            maxOf(0.08f, trait.sizeVariation * ParticleStyle.sizeVariation + 1f),
                        center = Offset(origin.x + x, origin.y + y),
                    )
                }

                // Fades the edge of the particle field out.
                drawRect(
                    brush = Brush.radialGradient(
                        0f to Color.White,
                        radius / (radius + edgeFade) to Color.White,
                        1f to Color.Transparent,
                        center = origin,
                        radius = radius + edgeFade,
                    ),
                    topLeft = Offset(-edgeFade, -edgeFade),
                    size = Size(
                        this@Canvas.size.width + edgeFade * 2f,
                        this@Canvas.size.height + edgeFade * 2f,
                    ),
                    blendMode = BlendMode.DstIn,
                )
            } finally {
                // Runs even if drawing throws, so the saved layer is always balanced and
                // composited.
                canvas.restore()
            }
        }
    }
}

@Composable
private fun rememberForegroundState(): Boolean {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current state; every lifecycle event re-reads it, so the value is true only
    // while at least RESUMED.
    val state = remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }

    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            state.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    return state.value
}

@Composable
fun rememberReducedMotion(): Boolean {
    val context = LocalContext.current
    val contentResolver = context.contentResolver
    // The initial value is read synchronously, and the observer below keeps it current.
    val state = remember(contentResolver) { mutableStateOf(readReducedMotionSetting(contentResolver)) }

    DisposableEffect(contentResolver) {
        // Changes are delivered on the main thread.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(
                selfChange: Boolean,
                uri: Uri?,
            ) {
                state.value = readReducedMotionSetting(contentResolver)
            }
        }

        // Registration can throw; the value then stays as first read, and dispose skips
        // unregistering.
        val registered = try {
            contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer,
            )
            true
        } catch (_: RuntimeException) {
            false
        }

        onDispose {
            if (registered) {
                contentResolver.unregisterContentObserver(observer)
            }
        }
    }

    return state.value
}

/** Animations count as turned off when the animator duration scale is 0. */
internal fun readReducedMotionSetting(contentResolver: ContentResolver): Boolean =
    try {
        // A missing setting defaults to 1, so only an explicit 0 reports reduced motion; a scale
        // of 0.5 still animates, and a read error gives false.
        Settings.Global.getFloat(
            contentResolver,
            Settings.Global.ANIMATOR_DURATION_SCALE,
            1f,
        ) == 0f
    } catch (_: RuntimeException) {
        false
    }

private fun makeParticleTraits(): List<ParticleTrait> {
    // Traits are identical on every call. Phase spans 0 to 2π, speed 0.7 to 1.6, drift -1 to 1,
    // and size variation -0.5 to 0.5.
    val random = Random(84729)
    return List(ParticleStyle.count) {
        ParticleTrait(
            phase = random.nextDouble() * Math.PI * 2.0,
            speed = random.nextDouble() * 0.9 + 0.7,
            drift = random.nextFloat() * 2f - 1f,
            sizeVariation = random.nextFloat() - 0.5f,
        )
    }
}

/**
 * Linear blend: progress 0 returns a, 1 returns b, and 0.5 returns the midpoint.
 */
private fun mix(
    a: Float,
    b: Float,
    progress: Float,
): Float = a + (b - a) * progress

private fun samplePortrait(
    width: Int,
    height: Int,
    pixels: IntArray,
): List<ParticlePoint> {
    // The alpha byte is the top 8 bits of each ARGB int.
    val visibleCount = pixels.count { it ushr 24 >= OPAQUE_ALPHA }
    if (visibleCount == 0) return emptyList()

    val aspectRatio = width.toFloat() / height
    val visibleDensity = visibleCount / pixels.size.toFloat()
    // Sample coordinates span 1 unit vertically and aspectRatio horizontally, and the step is
    // sized so that about 51 cells fall on visible pixels. Example: a fully opaque 100 by 200
    // image has an aspect of 0.5 and a step of about 0.099, which gives a 5 by 10 grid of 50
    // cells.
    val targetAreaPerSample = visibleDensity * aspectRatio / 51f
    var step = sqrt(targetAreaPerSample)
    var sampledPoints = emptyList<ParticlePoint>()

    // Up to 14 attempts, shrinking the jittered grid until it yields at least
    // 50 points. Each attempt uses the same seed.
    for (attempt in 0 until 14) {
        val jittered = mutableListOf<ParticlePoint>()
        // Reseeding on each attempt keeps the jitter repeatable for the same image.
        val random = Random(19779)
        var virtualY = -0.5f + step / 2f
        while (virtualY < 0.5f) {
            var virtualX = -aspectRatio / 2f + step / 2f
            while (virtualX < aspectRatio / 2f) {
                // Each point is jittered by up to 40% of a step either way; if the jittered spot
                // is outside or transparent, the cell centre is used, and a transparent centre
                // skips the cell.
                val offsetX = (random.nextFloat() - 0.5f) * step * 0.8f
                val offsetY = (random.nextFloat() - 0.5f) * step * 0.8f
                val center = pointAt(aspectRatio, width, height, pixels, virtualX, virtualY)
                if (center != null) {
                    jittered.add(
                        pointAt(aspectRatio, width, height, pixels, virtualX + offsetX, virtualY + offsetY)
                            ?: center,
                    )
                }
                virtualX += step
            }
            virtualY += step
        }
        // If every attempt falls short, the points of the last and densest grid are kept.
        sampledPoints = jittered
        if (jittered.size >= ParticleStyle.count) break
        step *= 0.8f
    }
    // Still empty only if no cell centre landed on a visible pixel.
    if (sampledPoints.isEmpty()) return emptyList()

    // Spatial ordering puts nearby points at nearby indices, so the same index in two portraits
    // tends to fall in a similar region and morphs travel shorter distances.
    val orderedPoints = spatialOrder(sampledPoints)
    return List(ParticleStyle.count) { index ->
        val orderedIndex = ((index + 0.5f) * orderedPoints.size / ParticleStyle.count)
            .toInt()
            .coerceAtMost(orderedPoints.lastIndex)
        orderedPoints[orderedIndex]
    }
}

private fun pointAt(
    aspectRatio: Float,
    width: Int,
    height: Int,
    pixels: IntArray,
    virtualX: Float,
    virtualY: Float,
): ParticlePoint? {
    // Maps x from -aspect/2..aspect/2 and y from -0.5..0.5 to pixel columns and rows; with a width
    // of 100 and an aspect of 0.5, x = 0.2 maps to column 90.
    val imageX = floor((virtualX / aspectRatio + 0.5f) * width).toInt()
    val imageY = floor((0.5f + virtualY) * height).toInt()
    if (imageX !in 0 until width || imageY !in 0 until height) return null
    val argb = pixels[imageY * width + imageX]
    // Jitter can land outside the image or on transparent pixels; both give null so the caller can
    // fall back.
    if (argb ushr 24 < OPAQUE_ALPHA) return null
    val red = (argb ushr 16 and 0xff) / 255f
    val green = (argb ushr 8 and 0xff) / 255f
    val blue = (argb and 0xff) / 255f
    // Luminance weights the channels with the Rec. 709 coefficients.
    return ParticlePoint(
        x = virtualX,
        y = virtualY,
        red = red,
        green = green,
        blue = blue,
        luminance = 0.2126f * red + 0.7152f * green + 0.0722f * blue,
    )
}

/** Orders points by recursively halving them, alternating between the y and x axes. */
private fun spatialOrder(points: List<ParticlePoint>, depth: Int = 0): List<ParticlePoint> {
    // Recursion ends at one point; each level sorts and splits at the midpoint, with the lower
    // half placed first.
    if (points.size <= 1) return points
    // Even depths split on y and odd depths on x, so points are grouped into bands first and then
    // split within them.
    val axisReader: (ParticlePoint) -> Float = if (depth % 2 == 0) ParticlePoint::y else ParticlePoint::x
    val ordered = points.sortedBy(axisReader)
    val midpoint = ordered.size / 2
    return spatialOrder(ordered.subList(0, midpoint), depth + 1) +
        spatialOrder(ordered.subList(midpoint, ordered.size), depth + 1)
}
