/*
 * Passes each drag offset to moveDrag with the captured minOverlap and drag state, the same as
 * MoveDragAction.
 */
package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class MoveDragAltAction(
    private val minOverlap: Float,
    private val dragState: MutableState<CategoryDrag?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        moveDrag(minOverlap, dragState, offset)
    }
}
