/*
 * Chooses the header offset to settle on, snapping values strictly between 0 and height to one of
 * those ends.
 */
package org.elderel.app.categories

object CategoryHeaderScrollPolicy {
    private const val TransitionDistanceDp = 64f
    private const val MaximumHeaderCoastingDistanceDp = 320f

    fun targetOffset(
        proposed: Float,
        original: Float,
        release: Float,
        height: Float,
        density: Float,
    ): Float {
        if (!height.isFinite() || height <= 0f) return proposed
        val pinnedCoastingDistance = proposed - release
        val coastedToExpandedFromCollapsed =
            original < height && release in 0f..height &&
                proposed > height &&
                pinnedCoastingDistance > 0f &&
                pinnedCoastingDistance <= MaximumHeaderCoastingDistanceDp * density
        // A movement that started below height, was released within 0..height and carried past
        // height by at most 320dp stops exactly at height.
        if (coastedToExpandedFromCollapsed) return height

        return when {
            // NaN fails both comparisons and passes through unchanged.
            !(proposed > 0f) || !(proposed < height) -> proposed
            // With density 2 and height 300, 100 falls below 128 and snaps to 0, while 150 snaps
            // to height.
            proposed < TransitionDistanceDp * density -> 0f
            else -> height
        }
    }
}
