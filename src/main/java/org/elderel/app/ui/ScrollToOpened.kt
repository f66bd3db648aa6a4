/*
 * Halts list scrolling first, then hands the opened article and its metadata to the open callback.
 */
package org.elderel.app.ui

import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.lazy.LazyListState
import org.elderel.app.data.Article
import org.elderel.app.feed.ArticleMetadata

internal suspend fun scrollToOpened(list: LazyListState, onOpenArticle: (Article, ArticleMetadata) -> Unit, opened: Article, metadata: ArticleMetadata) {
    list.stopScroll()
    onOpenArticle(opened, metadata)
}
