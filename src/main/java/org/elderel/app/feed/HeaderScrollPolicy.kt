/*
 * Tracks a collapsible header's offset in pixels, from 0 when fully shown to rangePx when fully
 * collapsed. A gesture calls beginGesture, then consumeScroll for each scroll step, then
 * endGesture, which returns the offset to settle at or null when none is needed. Scrolls and
 * settling are ignored while no gesture is active. setOffset clamps every offset change and
 * records whether the header leans expanded or collapsed, which endGesture uses between its two
 * thresholds.
 */
package org.elderel.app.feed

class HeaderScrollPolicy(density: Float) {
    val rangePx: Float
    var offsetPx: Float = 0f
        private set
    var expandAllowed: Boolean = true
        private set

    private val expandThresholdPx: Float
    private val collapseThresholdPx: Float
    private val maximumHeaderCoastingPx: Double
    private var prefersExpanded = true
    private var gestureActive = false
    private var beganWithOpenHeader = true
    private var passedIntoArticles = false

    init {
        require(density.isFinite() && density > 0f && (CompactOffsetDp * density).isFinite()) {
            "Density must produce a positive, finite header range"
        }
        rangePx = CompactOffsetDp * density
        expandThresholdPx = 62f * density
        collapseThresholdPx = 66f * density
        maximumHeaderCoastingPx = 320.0 * density
    }

    /**
     * Fraction collapsed, from 0 when fully shown to 1 when fully collapsed.
     */
    val progress: Float get() = offsetPx / rangePx

    /**
     * Expansion is allowed for the whole gesture only if the list starts at its top, and starting
     * below the top counts as already being in the articles.
     */
    fun beginGesture(listAtTop: Boolean) {
        expandAllowed = listAtTop
        beganWithOpenHeader = offsetPx < rangePx
        passedIntoArticles = !listAtTop
        gestureActive = true
    }

    fun consumeScroll(deltaY: Float, listAtTop: Boolean): Float {
        if (!gestureActive || !deltaY.isFinite() || deltaY == 0f) return 0f
        if (deltaY > 0f && (!expandAllowed || !listAtTop)) return 0f
        val previous = offsetPx
        setOffset(offsetPx - deltaY)
        val consumed = previous - offsetPx
        // The header reached full collapse before absorbing the whole upward scroll: at density 1,
        // offset 100 and deltaY -20 clamp to 112, so consumed is -12 and the rest is left
        // unconsumed.
        if (deltaY < 0f && consumed > deltaY) passedIntoArticles = true
        return consumed
    }

    fun endGesture(velocityY: Float): HeaderSettlement? {
        if (!gestureActive) return null
        gestureActive = false
        val velocity = if (velocityY.isFinite()) velocityY.toDouble() else 0.0
        val projectedDelta = -velocity * ProjectionSeconds
        // True when a collapsing fling from an open header would carry at or past rangePx but no
        // more than 320dp of projected travel.
        val canCoastExpanded = beganWithOpenHeader &&
            !passedIntoArticles &&
            projectedDelta > 0.0 &&
            projectedDelta <= maximumHeaderCoastingPx &&
            offsetPx + projectedDelta >= rangePx
        if (offsetPx == 0f) return null
        if (offsetPx == rangePx) {
            return if (canCoastExpanded) HeaderSettlement(rangePx, consumeFling = true) else null
        }

        val projected = if (expandAllowed) offsetPx + projectedDelta else rangePx.toDouble()
        // Between 62dp and 66dp the earlier preference decides; at density 1, offset 50 and
        // velocity -200 project to 86, so the header collapses.
        val target = if (projected <= expandThresholdPx || (projected < collapseThresholdPx && prefersExpanded)) {
            0f
        } else {
            rangePx
        }
        val bouncingPastBottom = velocity < 0.0 &&
            target == rangePx &&
            projected >= rangePx &&
            !canCoastExpanded
        return HeaderSettlement(target, consumeFling = !bouncingPastBottom)
    }

    fun setOffset(offset: Float) {
        if (offset.isNaN()) return
        val clamped = offset.coerceIn(0f, rangePx)
        offsetPx = clamped
        prefersExpanded = when {
            clamped <= expandThresholdPx -> true
            clamped >= collapseThresholdPx -> false
            else -> prefersExpanded
        }
    }

    fun snapCollapsedPreservingSelection() {
        gestureActive = false
        expandAllowed = false
        setOffset(rangePx)
    }

    companion object {
        const val CompactOffsetDp = 112f
        const val TransitionOffsetDp = 64f
        private const val ProjectionSeconds = 0.18
    }
}
