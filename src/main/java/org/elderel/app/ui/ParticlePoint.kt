/*
 * Describes one particle by a Float position, red, green and blue channels, and luminance.
 */
package org.elderel.app.ui

data class ParticlePoint(
    val x: Float,
    val y: Float,
    val red: Float,
    val green: Float,
    val blue: Float,
    val luminance: Float,
)
