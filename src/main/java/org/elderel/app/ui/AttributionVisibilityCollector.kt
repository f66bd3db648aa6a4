package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Hides the toolbar attribution past the hide offset and shows it again at or above the reveal offset;
// offsets in between keep the current visibility.
private class AttributionVisibilityCollector<T>(
    private val attributionHideOffset: Float,
    private val attributionRevealOffset: Float,
    private val isToolbarAttributionVisible: MutableState<Boolean>
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val offset = value.toFloat()
        when {
            // The hide check runs first, so an offset that meets both thresholds hides the
            // attribution.
            offset >= attributionHideOffset -> isToolbarAttributionVisible.value = false
            offset <= attributionRevealOffset -> isToolbarAttributionVisible.value = true
        }
    }
}
