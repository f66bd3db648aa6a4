/*
 * Tests where CategoryDropPolicy drops a dragged 100 by 100 box among three slots in a row (a at x
 * 0, b at 100, a free slot at 200), with a minimum overlap of 10 on each axis, and how it reorders
 * ids for the chosen target.
 */
package org.elderel.app.categories

import org.elderel.app.categories.CategoryDropTarget.FreeSlot
import org.elderel.app.categories.CategoryDropTarget.OutsideSelection
import org.elderel.app.categories.CategoryDropTarget.Selected
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CategoryDropPolicyTest {
    private val a = Selected("a")
    private val b = Selected("b")
    private val slots = listOf(
        CategoryDropSlot(a, CategoryBounds(0f, 0f, 100f, 100f)),
        CategoryDropSlot(b, CategoryBounds(100f, 0f, 100f, 100f)),
        CategoryDropSlot(FreeSlot, CategoryBounds(200f, 0f, 100f, 100f)),
    )

    private fun drag(left: Float, top: Float = 0f) = CategoryBounds(left, top, 100f, 100f)

    @Test
    fun targetIsTheSlotWithTheLargestOverlapOfAtLeastTheMinimum() {
        // At x 60 the box covers 40 of a and 60 of b, so b wins.
        assertEquals(b, CategoryDropPolicy.target(drag(60f), slots, 10f))
        // Equal overlap keeps the earlier slot.
        assertEquals(a, CategoryDropPolicy.target(drag(50f), slots, 10f))
        // Exactly the minimum on an axis still counts; less does not.
        assertEquals(FreeSlot, CategoryDropPolicy.target(drag(290f, 90f), slots, 10f))
        // At x 291 only 9 of the free slot is covered across; at y 95 below, only 5 is covered
        // down.
        assertNull(CategoryDropPolicy.target(drag(291f), slots, 10f))
        assertNull(CategoryDropPolicy.target(drag(50f, 95f), slots, 10f))
    }

    @Test
    fun selectionAreaTurnsADragOutsideItIntoOutsideSelection() {
        val area = CategoryBounds(0f, 0f, 300f, 100f)
        assertEquals(b, CategoryDropPolicy.selectedTarget(drag(60f), area, slots, 10f))
        // Unlike a slot, the area needs more than the minimum overlap.
        assertEquals(OutsideSelection, CategoryDropPolicy.selectedTarget(drag(0f, 90f), area, slots, 10f))
        // Without a usable area the slots decide alone.
        for (unusable in listOf(null, CategoryBounds(0f, 0f, 0f, 100f), CategoryBounds(Float.NaN, 0f, 300f, 100f))) {
            // Each of these still reaches a, which the drag at y 90 overlaps by exactly the
            // minimum height.
            assertEquals(a, CategoryDropPolicy.selectedTarget(drag(0f, 90f), unusable, slots, 10f))
        }
    }

    @Test
    fun reorderedMovesTheIdToItsTarget() {
        val ids = listOf("a", "b", "c", "d")
        // The dragged id takes the target's index: b moves to d's place at the end and c to a's at
        // the front, while FreeSlot sends a last.
        assertEquals(listOf("a", "c", "d", "b"), CategoryDropPolicy.reordered(ids, "b", Selected("d")))
        assertEquals(listOf("c", "a", "b", "d"), CategoryDropPolicy.reordered(ids, "c", Selected("a")))
        assertEquals(listOf("b", "c", "d", "a"), CategoryDropPolicy.reordered(ids, "a", FreeSlot))
        // No target, a drop outside, an unknown target or the dragged id itself leave the list
        // unchanged, as does an unknown dragged id below.
        for (target in listOf(null, OutsideSelection, Selected("x"), Selected("b"))) {
            assertEquals(ids, CategoryDropPolicy.reordered(ids, "b", target))
        }
        assertEquals(ids, CategoryDropPolicy.reordered(ids, "x", FreeSlot))
    }
}
