package org.elderel.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector
import org.elderel.app.feed.FeedUiState

/**
 * Requests more items when a true flag is emitted and the feed has more to load
 * and is not already loading, refreshing or showing a load-more error.
 */
internal class FeedLoadMoreCollector(
    private val uiState: State<FeedUiState>,
    private val onRequestMore: State<() -> Unit>,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        val current = uiState.value
        // State is read at emit time, so a true flag that arrives during loading, refresh or an
        // error is dropped, not deferred.
        val canLoadMore =
            value &&
                current.hasMore &&
                !current.isLoading &&
                !current.isRefreshing &&
                !current.isLoadingMore &&
                !current.loadMoreError
        if (canLoadMore) {
            // The latest callback is invoked.
            onRequestMore.value()
        }
    }
}
