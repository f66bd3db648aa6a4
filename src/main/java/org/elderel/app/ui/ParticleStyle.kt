/*
 * Collects fixed particle constants: count, hold and morph durations in seconds, spacing and size
 * factors, point diameter, opacity, and dp-based heights.
 */
package org.elderel.app.ui

import androidx.compose.ui.unit.dp

internal object ParticleStyle {
    const val count = 50
    const val holdSeconds = 3.2
    const val morphSeconds = 2.4
    const val referenceImageHeight = 70f
    const val portraitPositionScale = 1.3f

    val edgeFadeWidth = 10.dp
    val expandedImageHeight = 56.dp
    val compactImageHeight = 32.dp
    const val spacingVariation = 0.80f
    const val sizeVariation = 0.56f
    const val pointDiameter = 7.6f
    const val opacity = 0.70f
}
