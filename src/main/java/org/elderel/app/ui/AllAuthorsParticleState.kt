/*
 * Groups observable Compose state for particle portraits, their clock and reduced motion.
 */
package org.elderel.app.ui

import androidx.compose.runtime.State

class AllAuthorsParticleState(
    internal val portraits: State<List<ParticlePortrait>>,
    internal val clock: State<ParticleClock>,
    internal val reduceMotion: State<Boolean>,
)
