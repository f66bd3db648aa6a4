/*
 * A content observer that, on each change, re-reads the animator duration setting with
 * readReducedMotionSetting and writes the result into the shared reduced-motion state.
 */
package org.elderel.app.ui

import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

class ReducedMotionObserver(
    private val resolver: android.content.ContentResolver,
    private val reduced: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        reduced.value = readReducedMotionSetting(resolver)
    }
}
