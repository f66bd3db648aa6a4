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

private suspend fun loadAuthorPortrait(assets: AssetManager, path: String): ParticlePortrait =
    ArtworkCache.portrait(assets, path)

private suspend fun loadArtworkBitmap(path: String, currentLoad: State<suspend (String) -> Bitmap>): Bitmap =
    currentLoad.value(path)

private fun CoroutineScope.launchMissingPortraits(
    paths: List<String>,
    prepared: SnapshotStateMap<String, ParticlePortrait>,
    currentLoad: State<suspend (String) -> ParticlePortrait>,
) {
    // Paths already in the map are skipped, but a path listed twice is loaded twice and the later
    // result overwrites.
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
            // A load that finishes after its scope is cancelled must not write into the map.
            currentCoroutineContext().ensureActive()
            if (portrait != null) prepared[path] = portrait
        }
    }
}
