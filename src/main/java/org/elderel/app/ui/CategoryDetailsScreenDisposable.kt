/*
 * Marks the feed view model inactive when the Compose effect that owns this result is disposed.
 */
package org.elderel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import org.elderel.app.feed.FeedViewModel

class CategoryDetailsScreenDisposable(private val articles: FeedViewModel) : DisposableEffectResult {
    override fun dispose() = articles.setActive(false)
}
