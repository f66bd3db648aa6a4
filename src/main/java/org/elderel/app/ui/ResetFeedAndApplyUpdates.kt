/*
 * Cancels pending settlement, sets refreshPull back to 0, stops scrolling and requests a jump to
 * the first item. Then it calls the function applyUpdates holds at that moment and ignores its
 * Boolean result.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.Job

internal suspend fun resetFeedAndApplyUpdates(
    list: LazyListState,
    settlementJob: MutableState<Job?>,
    refreshPull: MutableFloatState,
    applyUpdates: State<() -> Boolean>
) {
    settlementJob.value?.cancel()
    refreshPull.floatValue = 0f
    list.stopScroll()
    list.requestScrollToItem(0, 0)
    applyUpdates.value()
}
