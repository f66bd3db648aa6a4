/*
 * Immutable state of the feed screen: catalog, selected author and category, current page, and
 * flags for loading, refreshing, paging and update checks. Defaults describe a first load, with
 * isLoading true, no page and an empty catalog.
 */
package org.elderel.app.feed

import org.elderel.app.data.ALL_AUTHORS_ID
import org.elderel.app.data.ALL_CATEGORIES_ID
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog
import org.elderel.app.data.SubscriptionTier

/**
 * Only language and subscription are required, so callers must supply both; other fields start at
 * their defaults and change through copy.
 */
data class FeedUiState(
    val language: FeedLanguage,
    val subscription: SubscriptionTier,
    val catalog: NewsCatalog = NewsCatalog(emptyList(), emptyList()),
    val selectedAuthor: String = ALL_AUTHORS_ID,
    val selectedCategory: String = ALL_CATEGORIES_ID,
    val page: FeedPage? = null,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val error: Boolean = false,
    val refreshError: Boolean = false,
    val isLoadingMore: Boolean = false,
    val loadMoreError: Boolean = false,
    val hasMore: Boolean = false,
    val isCheckingForUpdates: Boolean = false,
    val newArticleCount: Int = 0,
    val newArticleCountIsLowerBound: Boolean = false,
    val pendingUpdateCheck: FeedUpdateRequest? = null
)
