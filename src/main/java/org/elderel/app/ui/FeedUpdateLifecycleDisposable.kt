/*
 * Cleanup result for a Compose DisposableEffect: when the effect leaves composition, it detaches
 * the lifecycle observer and then cancels the feed's update check.
 */
package org.elderel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import org.elderel.app.feed.FeedViewModel

/**
 * removeObserver detaches only the same instance that was added, so the caller must pass that
 * observer here.
 */
class FeedUpdateLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val feed: FeedViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        feed.cancelUpdateCheck()
    }
}
