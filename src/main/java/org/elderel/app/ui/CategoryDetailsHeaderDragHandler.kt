/*
 * Turns a mostly upward swipe on the header into a call to the collapse callback, but only while
 * active and while the offset is below the body height.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs

internal class CategoryDetailsHeaderDragHandler(
    private val isActive: Boolean,
    private val physicalOffset: Float,
    private val bodyHeight: Float,
    private val latestCollapse: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Installs no detector when inactive or once the offset has reached the body height.
        if (!isActive || physicalOffset >= bodyHeight) return
        var dragOffset = Offset.Zero
        detectDragGestures(
            onDragStart = { dragOffset = Offset.Zero },
            onDragEnd = {
                if (!isActive) return@detectDragGestures
                // Collapse on a mostly vertical upward swipe
                if (dragOffset.y < -16.dp.toPx() && abs(dragOffset.y) > abs(dragOffset.x)) {
                    // Reads the State at drag end so the newest lambda runs, not the one captured
                    // at setup.
                    latestCollapse.value()
                }
            },
            onDrag = { _, offset -> dragOffset += offset },
        )
    }
}
