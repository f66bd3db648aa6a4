/*
 * Holds fade durations in milliseconds and decides whether a destination rectangle lies at least
 * partly under a panel.
 */
package org.elderel.app.categories

object CategoryReturnPolicy {
    const val fadeOutMillis = 100
    const val fadeInMillis = 250

    /**
     * Edges that only touch do not count, and both rectangles must be finite with positive width
     * and height.
     */
    fun fadesBehindPanel(destination: CategoryBounds?, panel: CategoryBounds?): Boolean =
        destination != null && isUsable(destination) && panel != null && isUsable(panel) &&
            minOf(destination.right, panel.right) > maxOf(destination.left, panel.left) &&
            minOf(destination.bottom, panel.bottom) > maxOf(destination.top, panel.top)

    private fun isUsable(bounds: CategoryBounds): Boolean =
        listOf(bounds.left, bounds.top, bounds.width, bounds.height).all {
            it.isFinite()
        } && bounds.width > 0f && bounds.height > 0f &&
            bounds.right.isFinite() && bounds.bottom.isFinite()
}
