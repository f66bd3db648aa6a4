/*
 * Turns a header scroll offset into progress values clamped to 0..1 and into an interpolated
 * point, with negative offsets treated as zero. Motion runs in phases: first the vertical climb
 * from sourceY to targetY, then horizontal travel over whatever offset remains.
 */
package org.elderel.app.categories

data class CategoryHeaderMotion(val offset: Float, val height: Float) {
    private val distance get() = offset.coerceAtLeast(0f)
    val progress get() = (distance / height.coerceAtLeast(1f)).coerceIn(0f, 1f)

    /** Progress of the vertical travel from sourceY up to targetY. */
    fun verticalProgress(sourceY: Float, targetY: Float): Float {
        val travel = (sourceY - targetY).coerceAtLeast(1f)
        return (distance / travel).coerceIn(0f, 1f)
    }

    fun horizontalProgress(sourceY: Float, targetY: Float, maximumTravel: Float): Float {
        val verticalTravel = (sourceY - targetY).coerceAtLeast(0f)
        val horizontalTravel =
            minOf(maximumTravel, height - verticalTravel).coerceAtLeast(1f)
        // Horizontal progress starts only once the vertical travel is used up. With height 200,
        // source 150, target 50 and maximum 80, the travel is min(80,100)=80, so distance 140
        // gives (140-100)/80=0.5.
        return ((distance - verticalTravel) / horizontalTravel).coerceIn(0f, 1f)
    }

    fun position(
        source: CategoryHeaderPoint,
        target: CategoryHeaderPoint,
        maximumTravel: Float,
    ): CategoryHeaderPoint {
        val progress = horizontalProgress(source.y, target.y, maximumTravel)
        return CategoryHeaderPoint(
            x = source.x + (target.x - source.x) * progress,
            y = source.y - minOf(distance, maxOf(0f, source.y - target.y)),
        )
    }

    fun actionLabelProgress(
        titlePinOffset: Float,
        actionTop: Float,
        navigationBottom: Float,
    ): Float {
        // end is kept at least one past titlePinOffset, so the divisor is never zero.
        val end = maxOf(titlePinOffset + 1f, actionTop - navigationBottom)
        return ((distance - titlePinOffset) / (end - titlePinOffset)).coerceIn(0f, 1f)
    }
}
