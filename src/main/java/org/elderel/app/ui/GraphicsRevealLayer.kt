/*
 * Applies reveal progress to a graphics layer as alpha and scale; hidden forces alpha to zero, but
 * the scale still follows progress.
 */
package org.elderel.app.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.GraphicsLayerScope

private class GraphicsRevealLayer(
    private val hidden: Boolean,
    private val revealDelegate: State<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        val revealProgress by revealDelegate
        graphicsLayer.alpha = if (hidden) 0f else revealProgress
        // Progress 0 gives a scale of 0.92, progress 0.5 gives 0.96, and progress 1 gives 1.0.
        graphicsLayer.scaleX = 0.92f + (revealProgress * 0.08f)
        graphicsLayer.scaleY = graphicsLayer.scaleX
    }
}
