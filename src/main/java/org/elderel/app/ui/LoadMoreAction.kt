/*
 * Wraps the feed view model's loadMore call as a no-argument UI callback.
 */
package org.elderel.app.ui

import org.elderel.app.feed.FeedViewModel

internal class LoadMoreAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() = viewModel.loadMore()
}
