/*
 * Holds two Double clock values, portrait and ambient, both defaulting to zero.
 */
package org.elderel.app.ui

data class ParticleClock(
    val portrait: Double = 0.0,
    val ambient: Double = 0.0,
)
