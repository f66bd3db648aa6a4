/*
 * Decides where a dragged category rectangle lands and reorders category ids to match.
 * selectedTarget first checks whether the drag has left the selection area, and otherwise defers
 * to target. target picks the slot whose overlap area with the drag is largest. reordered then
 * turns that target into a new id order.
 */
package org.elderel.app.categories

object CategoryDropPolicy {
    fun selectedTarget(
        drag: CategoryBounds, selectionArea: CategoryBounds?, slots: List<CategoryDropSlot>,
        minimumOverlap: Float,
    ): CategoryDropTarget? {
        // Unusable bounds (non-finite, or zero or negative size) skip the outside check and go
        // straight to slot matching.
        if (isUsable(drag) && selectionArea != null && isUsable(selectionArea)) {
            val x = minOf(drag.right, selectionArea.right) - maxOf(drag.left, selectionArea.left)
            val y = minOf(drag.bottom, selectionArea.bottom) - maxOf(drag.top, selectionArea.top)
            // Overlap of at most minimumOverlap on either axis counts as outside; a negative value
            // means the rectangles do not meet at all.
            if (x <= minimumOverlap || y <= minimumOverlap) return CategoryDropTarget.OutsideSelection
        }
        return target(drag, slots, minimumOverlap)
    }

    fun target(
        drag: CategoryBounds, slots: List<CategoryDropSlot>, minimumOverlap: Float,
    ): CategoryDropTarget? = slots
        .mapNotNull { slot ->
            val x = minOf(drag.right, slot.bounds.right) - maxOf(drag.left, slot.bounds.left)
            val y = minOf(drag.bottom, slot.bounds.bottom) - maxOf(drag.top, slot.bounds.top)
            // Both axes must reach minimumOverlap; drag 0..10 against slot 6..20 gives x=4, which
            // fails a minimum of 5.
            if (x >= minimumOverlap && y >= minimumOverlap) slot.target to x * y else null
        }
        .maxByOrNull { it.second }
        ?.first

    fun reordered(ids: List<String>, movedId: String, target: CategoryDropTarget?): List<String> {
        val from = ids.indexOf(movedId)
        if (from < 0) return ids
        val to = when (target) {
            is CategoryDropTarget.Selected -> ids.indexOf(target.categoryId)
            CategoryDropTarget.FreeSlot -> ids.lastIndex
            CategoryDropTarget.OutsideSelection, null -> -1
        }
        if (to < 0 || from == to) return ids
        // Moving a onto c in [a,b,c] gives from=0 and to=2, so removeAt leaves [b,c] and add
        // yields [b,c,a].
        return ids.toMutableList().apply { add(to, removeAt(from)) }
    }

    private fun isUsable(bounds: CategoryBounds): Boolean =
        listOf(bounds.left, bounds.top, bounds.width, bounds.height).all {
            it.isFinite()
        } && bounds.width > 0f && bounds.height > 0f &&
            bounds.right.isFinite() && bounds.bottom.isFinite()
}
