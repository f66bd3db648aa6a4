/*
 * Builds the item-content lambda for a lazy feed list, where each index renders one article card
 * and, away from the end of the displayed page, a spacer and divider. Opening an article goes
 * through a remembered callback that launches on the given scope, stops any scroll in progress,
 * cancels the pending settlement job and only then forwards to onOpenArticle.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.elderel.app.data.Article
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.FeedPage
import org.elderel.app.feed.FeedUiState

/**
 * Returns the content for one index of items.
 */
fun feedItemsIndexedContent(
    items: List<Article>,
    state: FeedUiState,
    scope: CoroutineScope,
    list: LazyListState,
    onOpenArticle: (Article, ArticleMetadata) -> Unit,
    displayedPage: FeedPage,
    settlementJob: MutableState<Job?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val article = items[index]
    val openArticle = remember<(Article, ArticleMetadata) -> Unit>(scope, list, onOpenArticle) {
        { opened, metadata ->
            scope.launch {
                // Halting the scroll and cancelling settlement before forwarding keeps the list
                // from moving while the article opens.
                list.stopScroll()
                settlementJob.value?.cancel()
                onOpenArticle(opened, metadata)
            }
        }
    }
    FeedArticleCard(
        article,
        state.catalog,
        state.language,
        openArticle
    )
    if (index < displayedPage.articles.size - 2) {
        // The bound comes from displayedPage.articles, not items; with 5 articles, indices 0 to 2
        // get a divider and indices 3 and 4 do not.
        Spacer(Modifier.height(16.dp))
        FeedDivider()
    }
}
