/*
 * Suspends to stop any scroll in progress, cancels the pending settlement job, then opens the
 * article with its metadata, in that order, so nothing is still moving the list when it opens.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job
import org.elderel.app.data.Article
import org.elderel.app.feed.ArticleMetadata

internal suspend fun openArticleAfterScroll(
    list: LazyListState,
    onOpenArticle: (Article, ArticleMetadata) -> Unit,
    opened: Article,
    metadata: ArticleMetadata,
    settlementJob: MutableState<Job?>
) {
    list.stopScroll()
    settlementJob.value?.cancel()
    onOpenArticle(opened, metadata)
}
