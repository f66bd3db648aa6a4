/*
 * Tests how CategoryHeaderScrollPolicy settles a proposed scroll offset against a header 200 high,
 * and how CategoryHeaderMotion turns an offset into progress values and positions.
 */
package org.elderel.app.categories

import org.junit.Assert.assertEquals
import org.junit.Test

class CategoryHeaderPolicyTest {
    private fun target(proposed: Float, original: Float = 0f, release: Float = proposed, height: Float = 200f, density: Float = 1f) =
        CategoryHeaderScrollPolicy.targetOffset(proposed, original, release, height, density)

    @Test
    fun scrollOffsetsSnapInsideTheHeaderAndPassOutside() {
        // Offsets inside the header snap at 64dp: 63 goes back to 0, and 64 goes on to the full
        // height.
        assertEquals(0f, target(63f), 0f)
        assertEquals(200f, target(64f), 0f)
        // The 64dp threshold scales with density.
        assertEquals(0f, target(100f, density = 2f), 0f)
        // Offsets at or beyond either edge, and NaN, pass unchanged.
        for (passing in listOf(0f, -5f, 200f, 260f, Float.NaN)) {
            assertEquals(passing, target(passing), 0f)
        }
        // A height that is NaN or zero turns snapping off.
        assertEquals(100f, target(100f, height = Float.NaN), 0f)
        assertEquals(100f, target(100f, height = 0f), 0f)
    }

    @Test
    fun aReleaseInsideTheHeaderCoastsToItsEdgeWithinTheLimit() {
        // Released at 150 inside the header, a fling proposing 470 coasts exactly the 320 limit,
        // so it stops at the edge, 200.
        assertEquals(200f, target(470f, original = 100f, release = 150f), 0f)
        // More than 320dp of coasting, a header already at its edge, or a release outside it pass.
        assertEquals(471f, target(471f, original = 100f, release = 150f), 0f)
        assertEquals(300f, target(300f, original = 200f, release = 150f), 0f)
        assertEquals(300f, target(300f, original = 100f, release = 210f), 0f)
        // At density 2 the limit is 640, and 790 minus 150 is exactly that.
        assertEquals(200f, target(790f, original = 100f, release = 150f, density = 2f), 0f)
    }

    @Test
    fun motionProgressFollowsTheOffset() {
        // Progress is the offset over the range, held within 0 to 1.
        assertEquals(0.5f, CategoryHeaderMotion(30f, 60f).progress, 0f)
        assertEquals(0f, CategoryHeaderMotion(-10f, 60f).progress, 0f)
        assertEquals(1f, CategoryHeaderMotion(90f, 60f).progress, 0f)
        // A zero range still yields a finite value.
        assertEquals(0.5f, CategoryHeaderMotion(0.5f, 0f).progress, 0f)

        val motion = CategoryHeaderMotion(70f, 100f)
        // From 140 to 100 is 40 of travel, so an offset of 70 is past its end and 20 is halfway.
        assertEquals(1f, motion.verticalProgress(140f, 100f), 0f)
        assertEquals(0.5f, CategoryHeaderMotion(20f, 100f).verticalProgress(140f, 100f), 0f)
        // Horizontal motion starts once the 40 of vertical travel is used: (70 - 40) / min(80, 100 - 40).
        assertEquals(0.5f, motion.horizontalProgress(140f, 100f, 80f), 0f)
        assertEquals(0f, CategoryHeaderMotion(30f, 100f).horizontalProgress(140f, 100f, 80f), 0f)
        // x is halfway from 0 to 100 at horizontal progress 0.5, and y reaches 100 since vertical
        // progress is 1.
        assertEquals(
            CategoryHeaderPoint(50f, 100f),
            motion.position(CategoryHeaderPoint(0f, 140f), CategoryHeaderPoint(100f, 100f), 80f),
        )
        assertEquals(0.5f, CategoryHeaderMotion(60f, 100f).actionLabelProgress(20f, 120f, 20f), 0f)
        // A label whose action sits above the navigation bar switches within one unit.
        assertEquals(1f, CategoryHeaderMotion(21f, 100f).actionLabelProgress(20f, 10f, 20f), 0f)
    }
}
