/*
 * Snaps the collapsing header to a target after scrolling stops. Each emission carries whether a
 * pointer is pressed, whether the list is being dragged, and the current header offset. A settle
 * starts only when nothing is pressed or dragged, no settle job is active, and the offset lies
 * strictly inside the header range.
 */
package org.elderel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import org.elderel.app.categories.CategoryHeaderScrollPolicy

internal class CategoryDetailsScreenSettleCollector(
    private val density: Density,
    private val settling: MutableState<Job?>,
    private val headerHeight: MutableFloatState,
    private val scope: CoroutineScope,
    private val reduced: Boolean,
    private val list: LazyListState
) : FlowCollector<Triple<Boolean, Boolean, Float>> {

    override suspend fun emit(value: Triple<Boolean, Boolean, Float>) {
        val pressed = value.first
        val dragged = value.second
        val offset = value.third
        // The 1f margins skip offsets already at either end of the range. With a header height of
        // 200, only offsets where 1 < offset < 199 start a settle.
        if (!pressed && !dragged && settling.value?.isActive != true && offset > 1f && offset < headerHeight.floatValue - 1f) {
            settle(scope, settling, reduced, list, headerHeight, CategoryHeaderScrollPolicy.targetOffset(
                offset,
                offset,
                offset,
                headerHeight.floatValue,
                density.density
            ))
        }
    }
}
