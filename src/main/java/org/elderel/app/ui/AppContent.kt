/*
 * Picks the screen for the current session stage and wires the signed-in tabs to their view models
 * and shared state holders. AppContent switches on SessionUiState.stage and passes user actions to
 * AppSessionViewModel through remembered callbacks. Each tab's content function turns view model
 * method references into stable callbacks. It also writes clicks into MutableState holders owned
 * by the caller: the chosen item, its id and a fresh random request id. The factory functions
 * build feed and category view models that report session expiry to the session model, and
 * category subscription changes refresh the main feed's catalog.
 */
package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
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
import org.elderel.app.session.ArticleRouteRequest
import org.elderel.app.session.SessionStage
import org.elderel.app.session.SessionUiState

/**
 * Reads state.value inside each branch, so any change to the session state recomposes this
 * function and can swap the whole screen.
 */
@Composable
internal fun AppContent(
    russian: Boolean,
    model: AppSessionViewModel,
    state: State<SessionUiState>,
    repository: NewsRepository,
    request: ArticleRouteRequest?,
    onSignedOut: suspend () -> Unit,
    onSignIn: suspend () -> String?,
    consumeArticleRoute: (ArticleRouteRequest) -> Unit,
    publicationRevision: Int,
) {
    when (state.value.stage) {
        SessionStage.LOADING -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
        SessionStage.SIGNED_OUT -> {
            val generation = state.value.generation
            // The effect is keyed on generation, so onSignedOut runs each time this branch enters
            // composition and again whenever the generation changes while the login screen is
            // shown.
            LaunchedEffect(generation) { onSignedOut() }
            // Busy is true whenever the session state holds a non-null action, so the login screen
            // can block repeated sign-in attempts.
            LoginScreen(
                russian = russian,
                busy = state.value.action != null,
                failure = state.value.failure,
                signIn = remember(model, onSignIn) {
                    {
                        // Hands the suspend onSignIn provider to the model, which decides when to
                        // call it and what to do with its nullable String result.
                        model.signIn(onSignIn)
                    }
                }
            )
        }
        SessionStage.PROFILE_ERROR -> Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (russian) "Не удалось загрузить профиль" else "Couldn’t load your profile",
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(12.dp))
            Text(text = if (russian) "Проверьте подключение к серверу и попробуйте ещё раз." else "Check the server connection and try again.")
            // Wrapping the method reference in remember(model) gives the button the same lambda
            // instance until the model changes, so recomposition does not see a new onClick. The
            // test tag lets UI tests find the retry button.
            TextButton(
                onClick = remember(model) { model::retryProfile },
                modifier = Modifier.testTag("profile.retry")
            ) { Text(text = if (russian) "Повторить" else "Try again") }
            TextButton(onClick = remember(model) { model::signOut }) {
                Text(text = if (russian) "Вернуться ко входу" else "Back to sign in")
            }
        }
        // A new session generation rebuilds the authenticated tabs from scratch.
        SessionStage.AUTHENTICATED -> key(state.value.generation) {
            // Any view model requested inside the tabs through LocalViewModelStoreOwner is stored
            // in the session model's store rather than the activity's.
            CompositionLocalProvider(LocalViewModelStoreOwner provides model) {
                AuthenticatedTabs(
                    state.value,
                    model,
                    repository,
                    request,
                    consumeArticleRoute,
                    publicationRevision
                )
            }
        }
    }
}

/**
 * The holders are owned by the caller; this function only writes to them on clicks and header
 * changes.
 */
@Composable
private fun FeedTabContent(
    model: FeedViewModel,
    bottomInset: Dp,
    enabled: Boolean,
    canOpenArticle: Boolean,
    pendingArticleIdState: MutableState<String>,
    articleRequestIdState: MutableState<String>,
    feedTabsVisibleState: MutableState<Boolean>,
    feedState: State<FeedUiState>,
    openedArticleState: MutableState<Article>,
    openedArticleMetadataState: MutableState<ArticleMetadata>
) {
    val feedUiState = feedState.value
    // The callbacks are remembered per model, so FeedScreen receives stable instances across
    // recompositions.
    val selectAuthor = remember(model) { model::selectAuthor }
    val selectCategory = remember(model) { model::selectCategory }
    val refresh = remember(model) { model::refresh }
    val loadMore = remember(model) { model::loadMore }
    val retry = remember(model) { model::retry }
    val checkForUpdates = remember(model) { model::checkForUpdates }
    val applyPendingUpdates = remember(model) { model::applyPendingUpdates }
    val completeUpdateCheck = remember(model) { model::completeUpdateCheck }
    // The bottom inset grows by 80.dp while the feed tabs are visible.
    val bottomPadding = bottomInset + if (feedTabsVisibleState.value) 80.dp else 0.dp
    // When canOpenArticle is false, clicks do nothing. Otherwise the request id is written last
    // and is a new UUID on every click, so opening the same article twice still produces a
    // distinct request that observers can react to.
    val onOpenArticle = remember(canOpenArticle, pendingArticleIdState, articleRequestIdState) {
        { article: Article, metadata: ArticleMetadata ->
            if (canOpenArticle) {
                openedArticleState.value = article
                openedArticleMetadataState.value = metadata
                pendingArticleIdState.value = article.id
                articleRequestIdState.value = UUID.randomUUID().toString()
            }
        }
    }
    // Changing visibility also changes bottomPadding above by 80.dp, for example from 16.dp to
    // 96.dp.
    val onHeaderExpanded = remember(feedTabsVisibleState) {
        { visible: Boolean -> feedTabsVisibleState.value = visible }
    }
    // The arguments are positional, so their order must match FeedScreen's parameter list exactly
    // (retry comes before loadMore here).
    FeedScreen(
        feedUiState,
        selectAuthor,
        selectCategory,
        refresh,
        retry,
        loadMore,
        enabled,
        bottomPadding,
        onOpenArticle,
        onHeaderExpanded,
        checkForUpdates,
        applyPendingUpdates,
        completeUpdateCheck
    )
}

@Composable
private fun CategoriesTabContent(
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
    // Ignored unless canSelectCategory is true. Unlike the article click, here the request id is
    // written before the category id.
    val onCategoryClick = remember(canSelectCategory, categoryRequestIdState, selectedCategoryIdState) {
        { category: NewsCategory ->
            if (canSelectCategory) {
                selectedCategoryState.value = category
                categoryRequestIdState.value = UUID.randomUUID().toString()
                selectedCategoryIdState.value = category.id
            }
        }
    }
    // Selection is enabled only when the caller allows it and the tab is active. The padding
    // reserves 80.dp above the inset, so an inset of 24.dp gives 104.dp.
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
private fun ProfileTabContent(
    bottomInset: Dp,
    state: SessionUiState,
    model: AppSessionViewModel
) {
    // Uses the same inset plus 80.dp bottom padding as the categories tab.
    Box(
        modifier = Modifier.padding(bottom = bottomInset + 80.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Each action is a method reference remembered per model, so ProfileScreen gets stable
        // callbacks.
        val onLanguage = remember(model) { model::updateLanguage }
        val onSignOut = remember(model) { model::signOut }
        val onDelete = remember(model) { model::deleteAccount }
        val onDismissFailure = remember(model) { model::dismissFailure }
        ProfileScreen(
            state,
            onLanguage,
            onSignOut,
            onDelete,
            onDismissFailure
        )
    }
}

/**
 * Builds a feed fixed to a single category, taking the language and subscription from the profile
 * at the moment of creation.
 */
private fun createCategoryFeedViewModel(
    repository: NewsRepository,
    profile: AccountProfile,
    sessionViewModel: AppSessionViewModel,
    category: NewsCategory
): FeedViewModel {
    return FeedViewModel(
        repository = repository,
        language = profile.language,
        subscription = profile.subscription,
        onSessionExpired = sessionViewModel::sessionExpired,
        fixedCategoryId = category.id
    )
}

/**
 * Builds the main feed with no fixed category. An expired session is reported back to the session
 * model through sessionExpired.
 */
private fun createFeedViewModel(
    repository: NewsRepository,
    profile: AccountProfile,
    sessionViewModel: AppSessionViewModel
): FeedViewModel {
    return FeedViewModel(
        repository = repository,
        language = profile.language,
        subscription = profile.subscription,
        onSessionExpired = sessionViewModel::sessionExpired
    )
}

/**
 * A change to subscriptions made on the categories screen refreshes the main feed's catalog, so
 * the feed passed in must be the one shown in the feed tab.
 */
private fun createCategoriesViewModel(
    repository: NewsRepository,
    feedViewModel: FeedViewModel,
    sessionViewModel: AppSessionViewModel
): CategoriesViewModel {
    return CategoriesViewModel(
        repository = repository,
        onSubscriptionsChanged = { refreshFeedCatalog(feedViewModel, sessionViewModel) },
        onSessionExpired = { sessionViewModel.sessionExpired() }
    )
}

private fun refreshFeedCatalog(feedViewModel: FeedViewModel, sessionViewModel: AppSessionViewModel) {
    // Each call takes a new revision from the session model, so every catalog refresh carries its
    // own number from the session's counter.
    feedViewModel.refreshCatalog(sessionViewModel.nextCatalogRevision())
}

/**
 * Reading value from inside composition or a snapshot observer registers the read, so the caller
 * is recomposed when the string changes.
 */
private fun authenticatedTabsLambda5(state: MutableState<String>): String {
    return state.value
}

private fun readBooleanValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writing value notifies every composable that read this holder, scheduling its recomposition.
 */
private fun writeBooleanValue(state: MutableState<Boolean>, value: Boolean) {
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

/**
 * Returns whatever category was last written by the categories tab click handler.
 */
private fun readNewsCategoryValue(state: MutableState<NewsCategory>): NewsCategory {
    return state.value
}

private fun authenticatedTabsLambda26(state: MutableState<String>): String {
    return state.value
}

/**
 * Returns the article last stored by the feed tab's open handler, and readArticleMetadataValue
 * below returns its matching metadata.
 */
private fun readArticleValue(state: MutableState<Article>): Article {
    return state.value
}

private fun readArticleMetadataValue(state: MutableState<ArticleMetadata>): ArticleMetadata {
    return state.value
}

/**
 * Reads intValue, so the value comes back as a primitive Int without boxing.
 */
private fun readIntValue(state: MutableIntState): Int {
    return state.intValue
}
