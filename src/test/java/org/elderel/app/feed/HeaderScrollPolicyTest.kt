package org.elderel.app.feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class HeaderScrollPolicyTest {
    // At density 1: range 112, open below 62, collapsed above 66, coasting up to 320.
    private fun policy(offset: Float, listAtTop: Boolean = true) = HeaderScrollPolicy(1f).apply {
        beginGesture(listAtTop = true)
        consumeScroll(-offset, listAtTop = true)
        endGesture(0f)
        beginGesture(listAtTop)
    }

    @Test
    fun densityMustGiveAFiniteRange() {
        for (density in listOf(0f, -1f, Float.NaN, Float.POSITIVE_INFINITY, Float.MAX_VALUE)) {
            assertThrows(IllegalArgumentException::class.java) { HeaderScrollPolicy(density) }
        }
        assertEquals(224f, HeaderScrollPolicy(2f).rangePx, 0f)
    }

    @Test
    fun scrollIsConsumedWithinTheRangeAndOpensOnlyFromTheTop() {
        val header = HeaderScrollPolicy(1f)
        assertEquals(0f, header.consumeScroll(-10f, true), 0f)
        header.beginGesture(listAtTop = true)
        assertEquals(-100f, header.consumeScroll(-100f, true), 0f)
        assertEquals(-12f, header.consumeScroll(-50f, true), 0f)
        assertEquals(0f, header.consumeScroll(30f, listAtTop = false), 0f)
        assertEquals(30f, header.consumeScroll(30f, listAtTop = true), 0f)

        val fromArticles = policy(50f, listAtTop = false)
        assertEquals(0f, fromArticles.consumeScroll(20f, true), 0f)
        assertFalse(fromArticles.expandAllowed)
        // Without expanding, any release settles collapsed.
        assertEquals(HeaderSettlement(112f, consumeFling = true), fromArticles.endGesture(0f))
    }

    @Test
    fun releaseSettlesWithHysteresis() {
        assertEquals(HeaderSettlement(0f, true), policy(64f).endGesture(0f))
        val fromCollapsed = policy(70f).apply { consumeScroll(6f, true) }
        assertEquals(64f, fromCollapsed.offsetPx, 0f)
        assertEquals(HeaderSettlement(112f, true), fromCollapsed.endGesture(0f))
        assertEquals(HeaderSettlement(112f, true), policy(67f).endGesture(0f))
        assertNull(policy(0f).endGesture(0f))
        assertNull(HeaderScrollPolicy(1f).endGesture(-500f))
    }

    @Test
    fun flingsCoastToCollapsedOnlyWithinTheLimit() {
        // -1000 px/s projects 180px: the header coasts and keeps the fling.
        assertEquals(HeaderSettlement(112f, true), policy(30f).endGesture(-1000f))
        // -2000 px/s projects 360px, past the limit: the list continues the fling.
        assertEquals(HeaderSettlement(112f, false), policy(30f).endGesture(-2000f))
        // Pulled shut within one gesture the header may still coast; one that began shut does not.
        val pulledShut = HeaderScrollPolicy(1f).apply { beginGesture(true); consumeScroll(-112f, true) }
        assertEquals(HeaderSettlement(112f, true), pulledShut.endGesture(-1000f))
        assertNull(policy(112f).endGesture(-1000f))
        assertEquals(HeaderSettlement(0f, true), policy(60f).endGesture(Float.NaN))
    }

    @Test
    fun snapCollapsedBlocksExpandingUntilTheNextGesture() {
        val header = policy(20f).apply { snapCollapsedPreservingSelection() }
        assertEquals(1f, header.progress, 0f)
        assertFalse(header.expandAllowed)
        assertEquals(0f, header.consumeScroll(-10f, true), 0f)
    }
}
