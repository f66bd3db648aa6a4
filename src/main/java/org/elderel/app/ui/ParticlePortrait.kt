/*
 * Wraps a list of ParticlePoint values as one data class with value-based equality.
 */
package org.elderel.app.ui

data class ParticlePortrait(val points: List<ParticlePoint>)
