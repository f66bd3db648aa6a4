/*
 * Unregisters the observer from the resolver when the effect is disposed, but only if registration
 * succeeded, so a failed registration is never undone.
 */
package org.elderel.app.ui

import androidx.compose.runtime.DisposableEffectResult

class ReducedMotionObserverDisposable(
    private val registered: Boolean,
    private val resolver: android.content.ContentResolver,
    private val observer: ReducedMotionObserver,
) : DisposableEffectResult {
    override fun dispose() {
        if (registered) resolver.unregisterContentObserver(observer)
    }
}
