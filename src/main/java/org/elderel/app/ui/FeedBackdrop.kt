package org.elderel.app.ui

import android.graphics.RenderEffect
import android.graphics.Shader
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.asComposeRenderEffect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.ceil

// Размытый фон под шапкой ленты: кадр backdrop записывается в отдельный слой с блюром и затухает книзу.
@Composable
fun FeedBackdrop(
    backdrop: GraphicsLayer,
    modifier: Modifier = Modifier,
    scrollOffset: Float = 0f,
) {
    val density = LocalDensity.current
    // Blur radius in pixels, e.g. 14dp at density 2 gives 28px; the effect is rebuilt only when
    // this value changes.
    val blur = with(density) { 14.dp.toPx() }
    val renderEffect = remember(blur) {
        RenderEffect.createBlurEffect(blur, blur, Shader.TileMode.CLAMP).asComposeRenderEffect()
    }
    // Отдельный слой позволяет применить RenderEffect к уже записанному кадру именно этого фона.
    val blurLayer = rememberGraphicsLayer()
    // Чтение State происходит в onDrawBehind — только draw-phase, без recomposition на скролл.
    val scrollState = rememberUpdatedState(scrollOffset)
    // The same colour is the opaque base under the backdrop and the tint of the fade, so both
    // blend without a seam.
    val background = Color(0xFFFBF9FA)

    Box(
        modifier = modifier
            // Offscreen-композиция нужна, чтобы маска с BlendMode.DstIn обрезала только содержимое этого слоя.
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithCache {
                val feather = 28.dp.toPx()
                // The mask stays opaque down to this stop, then fades over the last 28dp. For
                // example, 200px height and 28px feather give 0.86. A minimum height of 1 avoids
                // dividing by zero, and the 0.999 cap keeps the stop before 1f.
                val opaqueUntil = (1f - feather / size.height.coerceAtLeast(1f)).coerceIn(0f, 0.999f)
                val mask = Brush.verticalGradient(
                    0f to Color.White,
                    opaqueUntil to Color.White,
                    1f to Color.Transparent,
                    startY = 0f,
                    endY = size.height,
                )
                // Многоступенчатый градиент даёт плавное затухание подложки без видимой границы.
                val localFade = Brush.verticalGradient(
                    0f to background.copy(alpha = 0.65f),
                    0.35f to background.copy(alpha = 0.45f),
                    0.70f to background.copy(alpha = 0.20f),
                    0.93f to background.copy(alpha = 0.06f),
                    1f to background.copy(alpha = 0f),
                    startY = 0f,
                    endY = size.height,
                )
                // The recorded area extends three blur radii below the box so the bottom edge has
                // pixels to blur; at 28px blur that adds 84px. Rounding up and a minimum of 1 keep
                // the layer non-empty.
                val blurBounds = IntSize(
                    width = ceil(size.width).toInt().coerceAtLeast(1),
                    height = ceil(size.height + blur * 3f).toInt().coerceAtLeast(1),
                )
                onDrawBehind {
                    // Чтение scrollState в draw-phase — recomposition не нужен на каждый пиксель скролла.
                    // abs(scroll) <= Float.MAX_VALUE — проверка, что значение конечно (не NaN и не бесконечность).
                    val scroll = scrollState.value
                    // When the backdrop is unusable, only the fade and mask are drawn.
                    if (abs(scroll) <= Float.MAX_VALUE &&
                        !backdrop.isReleased && backdrop.size.width > 0 && backdrop.size.height > 0
                    ) {
                        // Recording on every draw makes the blur follow the current backdrop
                        // frame.
                        blurLayer.record(this, layoutDirection, blurBounds) {
                            // Непрозрачная подложка под кадром backdrop.
                            drawRect(color = background)
                            drawLayer(backdrop)
                        }
                        blurLayer.renderEffect = renderEffect
                        drawLayer(blurLayer)
                    }
                    // Затемняющий градиент и маска рисуются поверх размытого слоя.
                    drawRect(brush = localFade)
                    // DstIn multiplies everything drawn so far by the mask alpha, so it must come
                    // last to fade both the blur and the tint.
                    drawRect(brush = mask, blendMode = BlendMode.DstIn)
                }
            },
    )
}
