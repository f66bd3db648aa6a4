/*
 * Runs a long-press-then-drag gesture for each touch: holding marks the finger as down while
 * waiting for the press, then start, move with each pointer delta, and end or cancel fire through
 * State-held callbacks read at call time.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange

internal class CategoryDragHandler(
    private val canDrag: Boolean,
    private val holding: MutableState<Boolean>,
    private val start: State<() -> Unit>,
    private val move: State<(Offset) -> Unit>,
    private val end: State<() -> Unit>,
    private val cancel: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (!canDrag) return
        awaitEachGesture {
            // requireUnconsumed = false lets a down already consumed elsewhere still begin a
            // gesture.
            val down = awaitFirstDown(requireUnconsumed = false)
            holding.value = true
            try {
                val longPress = awaitLongPressOrCancellation(down.id)
                holding.value = false
                // A release or cancellation before the long press ends the gesture without calling
                // start.
                if (longPress == null) return@awaitEachGesture
                longPress.consume()
                start.value()
                val dragged = drag(longPress.id) { change -> move.value(change.positionChange()); change.consume() }
                // drag returns false when the pointer is cancelled, which calls cancel instead of
                // end.
                if (dragged) end.value() else cancel.value()
            } finally { holding.value = false }
        }
    }
}
