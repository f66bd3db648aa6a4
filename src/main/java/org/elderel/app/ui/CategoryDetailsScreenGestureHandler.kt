/*
 * Tracks whether a finger is on the list during each touch gesture. When the touch begins, it
 * cancels any running header settle job and records offset(list, headerHeight) as the gesture's
 * starting value. The first down is caught in the Initial pass, with requireUnconsumed off, so it
 * is seen even when child elements consume it; the handler then waits in the Final pass until
 * every pointer is lifted.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.Job

internal class CategoryDetailsScreenGestureHandler(private val settling: MutableState<Job?>, private val pointerDown: MutableState<Boolean>, private val list: LazyListState, private val headerHeight: MutableFloatState, private val gestureStart: MutableFloatState) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            settling.value?.cancel()
            pointerDown.value = true
            gestureStart.floatValue = offset(list, headerHeight)
            try {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Final)
                } while (event.changes.any { it.pressed })
            } finally {
                // Runs in finally so the pressed flag is cleared even when the gesture coroutine
                // is cancelled mid-touch.
                pointerDown.value = false
            }
        }
    }
}
