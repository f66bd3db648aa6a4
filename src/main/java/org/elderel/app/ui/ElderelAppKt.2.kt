package org.elderel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.data.AccountProfile
import org.elderel.app.data.Article
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.NewsRepository
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.FeedUiState
import org.elderel.app.feed.FeedViewModel
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.SessionUiState

@Composable
private fun authenticatedTabsLambda48_0_0(
    model: FeedViewModel,
    bottomInset: Dp,
    enabled: Boolean,
    canOpenArticle: Boolean,
    playingArticleIdState: MutableState<String>,
    playbackRequestIdState: MutableState<String>,
    isPlayingState: MutableState<Boolean>,
    feedState: State<FeedUiState>,
    openedArticleState: MutableState<Article>,
    openedArticleMetadataState: MutableState<ArticleMetadata>
) {
    val feedUiState = authenticatedTabsLambda3(feedState)
    // Method references are remembered per model, so FeedScreen gets the same callback instances
    // across recompositions until the model changes.
    val onQueryChange = remember(model) { model::updateSearch }
    val onLanguageChange = remember(model) { model::setLanguage }
    val onRefresh = remember(model) { model::refresh }
    val onLoadMore = remember(model) { model::loadMore }
    val onRetry = remember(model) { model::retry }
    val onSubscribeShow = remember(model) { model::subscribeShow }
    val onAudioExpired = remember(model) { model::refreshCurrentFeed }
    val onPlayShow = remember(model) { model::playShow }
    // The bottom inset grows by 80.dp while the boolean flag is set.
    val bottomPadding = bottomInset + if (authenticatedTabsLambda8(isPlayingState)) 80.dp else 0.dp
    // canOpenArticle is a key because the lambda captures it; without it, a stale flag would keep
    // allowing or blocking opens after it changes.
    val onArticleMetadataReady = remember(canOpenArticle, playingArticleIdState, playbackRequestIdState) {
        { article: Article, metadata: ArticleMetadata ->
            if (canOpenArticle) {
                authenticatedTabsLambda30(openedArticleState, article)
                authenticatedTabsLambda33(openedArticleMetadataState, metadata)
                authenticatedTabsLambda12(playingArticleIdState, article.id)
                // A fresh random id is written on every open, so opening the same article again
                // still changes this state even when the article id stays the same.
                authenticatedTabsLambda15(playbackRequestIdState, UUID.randomUUID().toString())
            }
        }
    }
    // The state is a key so the setter never writes into a replaced holder.
    val onPlayingChange = remember(isPlayingState) {
        { playing: Boolean -> authenticatedTabsLambda9(isPlayingState, playing) }
    }
    FeedScreen(
        feedUiState,
        onQueryChange,
        onLanguageChange,
        onRefresh,
        onLoadMore,
        onRetry,
        enabled,
        bottomPadding,
        onArticleMetadataReady,
        onPlayingChange,
        onSubscribeShow,
        onAudioExpired,
        onPlayShow
    )
}

@Composable
private fun authenticatedTabsLambda48_0_1(
    model: CategoriesViewModel,
    state: SessionUiState,
    profile: AccountProfile,
    canSelectCategory: Boolean,
    isActive: Boolean,
    categoryRequestIdState: MutableState<String>,
    selectedCategoryIdState: MutableState<String>,
    bottomInset: Dp,
    selectedCategoryState: MutableState<NewsCategory>
) {
    // canSelectCategory is a key because the lambda captures it; otherwise clicks would keep being
    // checked against its old value.
    val onCategoryClick = remember(canSelectCategory, categoryRequestIdState, selectedCategoryIdState) {
        { category: NewsCategory ->
            if (canSelectCategory) {
                authenticatedTabsLambda24(selectedCategoryState, category)
                // A fresh random id on every click means picking the already-selected category
                // again still counts as a new request.
                authenticatedTabsLambda21(categoryRequestIdState, UUID.randomUUID().toString())
                authenticatedTabsLambda18(selectedCategoryIdState, category.id)
            }
        }
    }
    // Selection is enabled only when the flag allows it and the tab is active. The bottom padding
    // always adds 80.dp here, unlike the feed tab.
    CategoriesScreen(
        model,
        state.language,
        profile.subscription,
        canSelectCategory && isActive,
        onCategoryClick,
        Modifier.padding(bottom = bottomInset + 80.dp)
    )
}

@Composable
private fun authenticatedTabsLambda48_0_2(
    bottomInset: Dp,
    state: SessionUiState,
    model: AppSessionViewModel
) {
    // The profile tab, like the categories tab, always reserves the extra 80.dp at the bottom.
    Box(
        modifier = Modifier.padding(bottom = bottomInset + 80.dp),
        contentAlignment = Alignment.TopStart
    ) {
        val onLanguageChange = remember(model) { model::updateLanguage }
        val onSubscriptionChange = remember(model) { model::updateSubscription }
        val onReloadProfile = remember(model) { model::reloadProfile }
        val onLogout = remember(model) { model::onLogout }
        ProfileScreen(
            state,
            onLanguageChange,
            onSubscriptionChange,
            onReloadProfile,
            onLogout
        )
    }
}

/**
 * This feed is tied to one category through its id. The builder below leaves that argument out.
 */
private fun authenticatedTabsLambda48_3_0(
    repository: NewsRepository,
    profile: AccountProfile,
    sessionViewModel: AppSessionViewModel,
    category: NewsCategory
): FeedViewModel {
    return FeedViewModel(
        repository = repository,
        profileLanguage = profile.language,
        subscription = profile.subscription,
        onRequestCashedCategoryShows = sessionViewModel::requestCachedCategoryShows,
        cachedSortedByCategoryId = category.id
    )
}

private fun authenticatedTabsLambda0_0(
    repository: NewsRepository,
    profile: AccountProfile,
    sessionViewModel: AppSessionViewModel
): FeedViewModel {
    return FeedViewModel(
        repository = repository,
        profileLanguage = profile.language,
        subscription = profile.subscription,
        onRequestCashedCategoryShows = sessionViewModel::requestCachedCategoryShows
    )
}

private fun authenticatedTabsLambda1_0(
    repository: NewsRepository,
    feedViewModel: FeedViewModel,
    sessionViewModel: AppSessionViewModel
): CategoriesViewModel {
    // Each subscription change makes the feed reload its catalog.
    return CategoriesViewModel(
        repository = repository,
        onSubscriptionChanged = { authenticatedTabsLambda1_0_0(feedViewModel, sessionViewModel) },
        onRequestCategoriesSubscribe = { sessionViewModel.requestCategoriesSubscribe() }
    )
}

/**
 * The revision is taken from the session model on every call, not stored here.
 */
private fun authenticatedTabsLambda1_0_0(feedViewModel: FeedViewModel, sessionViewModel: AppSessionViewModel) {
    feedViewModel.refreshCatalog(sessionViewModel.nextCatalogRevision())
}

private fun authenticatedTabsLambda5(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda8(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun authenticatedTabsLambda9(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun authenticatedTabsLambda11(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda14(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda17(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda20(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda23(state: MutableState<NewsCategory>): NewsCategory {
    return state.value
}

private fun authenticatedTabsLambda26(state: MutableState<String>): String {
    return state.value
}

private fun authenticatedTabsLambda29(state: MutableState<Article>): Article {
    return state.value
}

private fun authenticatedTabsLambda32(state: MutableState<ArticleMetadata>): ArticleMetadata {
    return state.value
}

private fun authenticatedTabsLambda39(state: MutableIntState): Int {
    return state.intValue
}
