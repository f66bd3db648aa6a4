/*
 * Holds module-internal per-particle values: a Double phase and speed, plus Float size variation
 * and drift.
 */
package org.elderel.app.ui

internal data class ParticleTrait(
    val phase: Double,
    val speed: Double,
    val sizeVariation: Float,
    val drift: Float,
)
