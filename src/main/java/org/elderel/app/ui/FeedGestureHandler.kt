/*
 * Watches every touch gesture without consuming its events, and keeps isTouching true until no
 * pointer is pressed. The listAtTop result is captured at touch-down. When the first pointer's
 * accumulated drag passes touch slop and is more vertical than horizontal, the handler cancels the
 * pending settlement job, stops the active list's scroll, and starts a HeaderScrollPolicy gesture
 * with that captured result.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.positionChange
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs
import org.elderel.app.feed.HeaderScrollPolicy

internal class FeedGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val policy: HeaderScrollPolicy,
    private val isTouching: MutableState<Boolean>,
    private val activeList: MutableState<LazyListState?>,
    private val settlementJob: MutableState<Job?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // The Initial pass, together with requireUnconsumed = false, lets this handler see the
            // down event before child handlers and even when the event is already consumed.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            isTouching.value = true
            // Top state is captured at touch-down, not when the gesture turns vertical.
            val startedAtTop = listAtTop(activeList)
            var cumulative = Offset.Zero
            var declaredVertical = false
            try {
                do {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Only the first pointer's movement counts. When that pointer is missing from
                    // an event, nothing is added.
                    val change = event.changes.firstOrNull { it.id == down.id }
                    if (change != null) cumulative += change.positionChange()

                    // The gesture counts as vertical once it passes touch slop and outweighs horizontal movement.
                    if (!declaredVertical &&
                        abs(cumulative.y) > viewConfiguration.touchSlop &&
                        abs(cumulative.y) > abs(cumulative.x)
                    ) {
                        // This flag makes the setup below run at most once per gesture.
                        declaredVertical = true
                        settlementJob.value?.cancel()
                        // stopScroll suspends, so it runs in its own coroutine and does not block
                        // event handling.
                        coroutineScope.launch { activeList.value?.stopScroll() }
                        policy.beginGesture(startedAtTop)
                    }
                } while (event.changes.any { it.pressed })
            } finally {
                // The finally block clears the flag even when the gesture coroutine is cancelled.
                isTouching.value = false
            }
        }
    }
}
