/*
 * Requests the next page only when the incoming flag is true and the latest feed state has more
 * items and shows no loading, refreshing, load-more or load-more error.
 */
package org.elderel.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import org.elderel.app.feed.FeedUiState
import org.elderel.app.feed.FeedViewModel

internal class CategoryDetailsScreenLoadMoreCollector(private val articles: FeedViewModel, private val currentFeed: State<FeedUiState>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        val feed = currentFeed.value
        if (value && feed.hasMore && !feed.isLoading && !feed.isRefreshing && !feed.isLoadingMore && !feed.loadMoreError) articles.loadMore()
    }
}
