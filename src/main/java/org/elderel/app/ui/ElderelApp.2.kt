package org.elderel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import org.elderel.app.instanceFactory
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryNavigationViewModel
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.NewsRepository
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.articleMetadata
import org.elderel.app.feed.FeedViewModel
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRouteRequest
import org.elderel.app.session.SessionUiState

// The signed-in shell: sets up the view models and saved route state, runs the effects
// that keep them in step, and draws the active tab with the bottom tab bar.
@Composable
private fun AuthenticatedTabs(
    state: SessionUiState,
    session: AppSessionViewModel,
    repository: NewsRepository,
    pendingArticle: ArticleRouteRequest?,
    consumeArticleRoute: (ArticleRouteRequest) -> Unit,
    publicationRevision: Int,
) {
    // Throws if the session state has no profile.
    val profile = requireNotNull(state.profile)
    // The factory runs only when this owner has no model yet; later profile changes reach the
    // model through updateConfiguration below.
    val feedModel: FeedViewModel = viewModel(factory = instanceFactory {
        FeedViewModel(
            repository,
            profile.language,
            profile.subscription,
            onSessionExpired = session::sessionExpired,
        )
    })
    val categoriesModel: CategoriesViewModel = viewModel(factory = instanceFactory {
        CategoriesViewModel(repository, feedModel, onSessionExpired = session::sessionExpired)
    })
    val categoryNavigationModel: CategoryNavigationViewModel = viewModel(
        factory = instanceFactory { CategoryNavigationViewModel() },
    )
    val feedState by feedModel.state.collectAsStateWithLifecycle()
    var feedTab by rememberSaveable { mutableStateOf("feed") }
    var feedTabsVisible by rememberSaveable { mutableStateOf(true) }
    var pendingArticleId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingArticleRequestId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    var categoryEntry by rememberSaveable { mutableStateOf<String?>(null) }
    // Held with remember only, so it is null after recreation and the code falls back to the id
    // and loaded data.
    var pendingCategory by remember { mutableStateOf<NewsCategory?>(null) }
    var routeLanguageTag by rememberSaveable { mutableStateOf(state.language.tag) }
    var initialArticle by remember { mutableStateOf<Article?>(null) }
    var initialMetadata by remember { mutableStateOf<ArticleMetadata?>(null) }
    // An open category keeps its view models under its entry id, or under the category id when there is none.
    val categoryKey = pendingCategoryId?.let { categoryEntry ?: it }
    val categoryOwner = categoryKey?.let { categoryNavigationModel.owner(it) }
    // Runs after every applied composition and keeps only the owner for the open category; with no
    // category open the key is null and every category owner is released.
    SideEffect { categoryNavigationModel.retainOnly(categoryKey) }
    val saveableStateHolder = rememberSaveableStateHolder()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    val lifecycleActive = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // The feed counts as active only while its tab is on screen, nothing covers it, and the
    // lifecycle is at least RESUMED.
    val feedActive = feedTab == "feed" && pendingArticleId == null &&
        pendingCategoryId == null && lifecycleActive
    val categoriesState by categoriesModel.state.collectAsStateWithLifecycle()
    ObserveFeedUpdateLifecycle(feedModel)
    // Starts at the current revision, so the first composition never requests a check; it is saved
    // so a recreated screen does not request one again for a revision already handled.
    var handledPublicationRevision by rememberSaveable { mutableIntStateOf(publicationRevision) }
    LaunchedEffect(publicationRevision) {
        if (publicationRevision != handledPublicationRevision) {
            handledPublicationRevision = publicationRevision
            // Runs only when the revision differs from the last handled one, so each new
            // publication triggers one update check.
            feedModel.requestUpdateCheck(false)
        }
    }
    LaunchedEffect(profile.language, profile.subscription) {
        feedModel.updateConfiguration(profile.language, profile.subscription)
    }
    // Categories load only once the tab is shown or a category route is open, and reload when the
    // profile's language or subscription changes.
    LaunchedEffect(feedTab, pendingCategoryId, profile.language, profile.subscription) {
        if (feedTab == "categories" || pendingCategoryId != null) {
            categoriesModel.load(profile.language, profile.subscription)
        }
    }
    LaunchedEffect(state.language) {
        // A language change closes an open category and any article over it. The saved tag stops a
        // recreated screen from treating its first run as a change; with no category open nothing
        // is cleared.
        if (routeLanguageTag != state.language.tag && pendingCategoryId != null) {
            pendingCategoryId = null
            categoryEntry = null
            pendingCategory = null
            pendingArticleId = null
            initialArticle = null
            initialMetadata = null
        }
        routeLanguageTag = state.language.tag
    }
    LaunchedEffect(feedActive) { feedModel.setActive(feedActive) }
    // An external article route closes any open category and returns to the feed tab. The request
    // is consumed after its ids are stored, so it is applied once.
    LaunchedEffect(pendingArticle) {
        if (pendingArticle == null) return@LaunchedEffect
        pendingCategoryId = null
        categoryEntry = null
        pendingCategory = null
        feedTab = "feed"
        initialArticle = null
        initialMetadata = null
        pendingArticleId = pendingArticle.articleId
        pendingArticleRequestId = pendingArticle.id
        consumeArticleRoute(pendingArticle)
    }
    // Back from another tab returns to the feed; while an article or category is open, back is
    // left to those screens.
    BackHandler(enabled = pendingArticleId == null && pendingCategoryId == null && feedTab != "feed") {
        feedTab = "feed"
    }

    val russian = state.language == FeedLanguage.RU
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val showBottomTabs = pendingArticleId == null && pendingCategoryId == null
    // On the feed tab the bar follows the feed's own visibility reports; on the other tabs it is
    // always shown.
    val animateBottomTabs = showBottomTabs &&
        (feedTab != "feed" || feedTabsVisible)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationVisibility(showBottomTabs),
        ) {
            // Any value other than the two names shows the profile tab.
            when (feedTab) {
                "feed" -> saveableStateHolder.SaveableStateProvider("feed") {
                    FeedScreen(
                        model = feedModel,
                        state = feedState,
                        bottomPadding = navigationBottomPadding,
                        animationsEnabled = feedActive,
                        tabActive = showBottomTabs,
                        onTabsVisibilityChange = { feedTabsVisible = it },
                        onOpenArticle = { identifier, article, metadata ->
                            pendingArticleId = identifier
                            initialArticle = article
                            initialMetadata = metadata
                            pendingArticleRequestId = null
                        },
                    )
                }
                "categories" -> saveableStateHolder.SaveableStateProvider("categories") {
                    CategoriesScreen(
                        model = categoriesModel,
                        language = state.language,
                        subscription = profile.subscription,
                        bottomPadding = navigationBottomPadding,
                        animationsEnabled = lifecycleActive,
                        tabActive = showBottomTabs,
                        onOpenCategory = { category, entry ->
                            pendingCategoryId = category.id
                            categoryEntry = entry
                            pendingCategory = category
                        },
                    )
                }
                else -> saveableStateHolder.SaveableStateProvider("profile") {
                    ProfileScreen(
                        bottomPadding = navigationBottomPadding,
                        state = state,
                        session = session,
                    )
                }
            }
        }
        // The tapped category is used only while its id still matches the route. It is kept with
        // remember, so after recreation the category is looked up in the loaded list instead.
        val snapshotCategory = pendingCategory
            ?.takeIf { it.id == pendingCategoryId }
        val loadedCategory = categoriesState.allCategories
            .firstOrNull { it.id == pendingCategoryId }
        val originalCategory = snapshotCategory ?: loadedCategory
        // Without both a category and an owner, the placeholder below is shown while the list
        // loads or after it fails.
        if (pendingCategoryId != null && originalCategory != null && categoryOwner != null) {
            // A new composition per key, so viewModel resolves against the new category's owner
            // rather than reusing the previous category's feed model.
            key(categoryKey) {
                val categoryFeedModel: FeedViewModel = viewModel(
                    viewModelStoreOwner = categoryOwner,
                    factory = instanceFactory {
                        FeedViewModel(
                            repository = repository,
                            language = profile.language,
                            subscription = profile.subscription,
                            category = originalCategory,
                            trackStartup = false,
                            onSessionExpired = session::sessionExpired,
                        )
                    },
                )
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationVisibility(pendingArticleId == null),
                ) {
                    CategoryDetailsScreen(
                        category = originalCategory,
                        categoriesModel = categoriesModel,
                        feedModel = categoryFeedModel,
                        language = profile.language,
                        subscription = profile.subscription,
                        feedActive = pendingArticleId == null && lifecycleActive,
                        onBack = {
                            pendingCategoryId = null
                            categoryEntry = null
                            pendingCategory = null
                        },
                        onOpenArticle = { article, metadata ->
                            if (pendingCategoryId == originalCategory.id) {
                                pendingArticleId = article.id
                                initialArticle = article
                                initialMetadata = metadata
                                pendingArticleRequestId = null
                            }
                        },
                    )
                }
            }
        } else if (pendingCategoryId != null) {
            val language = state.language
            CategoryRoutePlaceholder(
                language = language,
                loading = categoriesState.isLoading ||
                    (!categoriesState.isLoaded && categoriesState.error == null),
                failed = categoriesState.error != null,
                visible = pendingArticleId == null,
                onBack = {
                    pendingCategoryId = null
                    categoryEntry = null
                    pendingCategory = null
                },
                onRetry = categoriesModel::refresh,
            )
        }
        if (pendingArticleId != null) {
            // Without an article passed on open, the article is taken from the current feed page
            // if it is there.
            val navigationArticle = initialArticle
                ?: feedState.page?.articles?.firstOrNull { it.id == pendingArticleId }
            // Keyed by the request id as well, so a new route request for the article already
            // shown still rebuilds the screen; opens from inside the app clear the request id.
            key(pendingArticleId, pendingArticleRequestId) {
                // Non-null inside the check above; the delegated property cannot be smart-cast.
                val articleIdentifier = pendingArticleId!!
                val navigationMetadata = initialMetadata
                    ?: navigationArticle?.let { article ->
                        articleMetadata(article, feedState.catalog)
                    }
                ArticleScreen(
                    articleId = articleIdentifier,
                    repository = repository,
                    language = state.language,
                    subscription = profile.subscription,
                    onBack = {
                        pendingArticleId = null
                        initialArticle = null
                        initialMetadata = null
                    },
                    onSessionExpired = session::sessionExpired,
                    initialArticle = navigationArticle,
                    initialMetadata = navigationMetadata,
                )
            }
        }
        AnimatedVisibility(
            visible = animateBottomTabs,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = fadeIn(tween(250)) +
                slideInVertically(tween(250)) { it },
            exit = fadeOut(tween(250)) +
                slideOutVertically(tween(250)) { it },
        ) {
            NavigationBar(
                modifier = Modifier.testTag("app.tabs"),
                containerColor = FeedBackground.copy(alpha = 0.96f),
                tonalElevation = 0.dp,
            ) {
                listOf(
                    "feed" to (if (russian) "Лента" else "Feed"),
                    "categories" to (if (russian) "Категории" else "Categories"),
                    "profile" to (if (russian) "Профиль" else "Profile"),
                ).forEach { (destination, label) ->
                    NavigationBarItem(
                        selected = feedTab == destination,
                        onClick = { feedTab = destination },
                        icon = { TabIcon(destination) },
                        label = { Text(label) },
                        modifier = Modifier.testTag("app.tab.$destination"),
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = Color.Black,
                            selectedTextColor = Color.Black,
                            indicatorColor = Color.Black.copy(alpha = 0.05f),
                            unselectedIconColor = Color(0xFF857888),
                            unselectedTextColor = Color(0xFF857888),
                        ),
                    )
                }
            }
        }
    }
}

private val FeedBackground = Color(0xFFFBF9FA)
