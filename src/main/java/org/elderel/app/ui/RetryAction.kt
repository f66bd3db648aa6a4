/*
 * Wraps the feed view model's retry call as a no-argument UI callback.
 */
package org.elderel.app.ui

import org.elderel.app.feed.FeedViewModel

internal class RetryAction(private val viewModel: FeedViewModel) : () -> Unit {
    override fun invoke() = viewModel.retry()
}
