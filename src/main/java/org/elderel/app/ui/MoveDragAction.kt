/*
 * Forwards each drag offset to moveDrag, along with the captured minOverlap and the shared drag
 * state.
 */
package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class MoveDragAction(
    private val minOverlap: Float,
    private val dragState: MutableState<CategoryDrag?>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        moveDrag(minOverlap, dragState, offset)
    }
}
