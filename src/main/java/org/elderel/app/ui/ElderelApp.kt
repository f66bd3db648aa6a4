/*
 * Builds the app's Compose UI. ElderelApp applies a light Material theme and crossfades between
 * onboarding and the signed-in shell, depending on the session's onboardingCompleted flag.
 * AuthenticatedTabs keeps the route in saveable state: the selected tab, the pending category and
 * the pending article. It stacks the tab content, an optional category layer, an optional article
 * screen and the animated tab bar inside one Box. Effects push profile language, subscription,
 * lifecycle and publication revision changes into the feed and categories view models.
 * ObserveFeedUpdateLifecycle cancels update checks when the app goes to the background and
 * requests one when it comes back.
 */
package org.elderel.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.currentStateAsState
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryNavigationViewModel
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.NewsRepository
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.FeedViewModel
import org.elderel.app.feed.articleMetadata
import org.elderel.app.instanceFactory
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRouteRequest
import org.elderel.app.session.SessionUiState

/**
 * Root composable. It collects session state, builds the theme and picks onboarding or the shell.
 * Onboarding's onFinish result goes straight to model.completeOnboarding. The route request, its
 * consume callback and the token and prefetch lambdas are passed to AppShell unchanged.
 */
@Composable
fun ElderelApp(
    model: AppSessionViewModel,
    repository: NewsRepository,
    request: ArticleRouteRequest?,
    consumeArticleRoute: (ArticleRouteRequest) -> Unit,
    identityToken: suspend () -> String?,
    prefetchLoginImages: suspend () -> Unit = {},
    publicationRevision: Int = 0
) {
    // Collection is tied to the lifecycle, so state updates are only gathered while the owner is
    // at least started.
    val state by model.state.collectAsStateWithLifecycle()
    // Only RU selects Russian text; every other FeedLanguage value gets English.
    val isRussian = state.language == FeedLanguage.RU
    val lightColors = lightColorScheme(
        primary = Color(0xFF2D62FF),
        onPrimary = Color.White,
        background = FeedBackground,
        surface = FeedBackground,
        onSurface = Color(0xFF171719)
    )
    // Starts from the default Typography and switches only titleLarge, bodyLarge and bodyMedium to
    // sans-serif; every other style keeps its default family.
    val baseTypography = Typography()
    val typography = baseTypography.copy(
        titleLarge = baseTypography.titleLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = FontFamily.SansSerif)
    )
    MaterialTheme(
        colorScheme = lightColors,
        typography = typography
    ) {
        Surface(modifier = Modifier.fillMaxSize(), color = FeedBackground) {
            // Keyed on the completion flag, so flipping it fades one branch out and the other in;
            // both are composed while the animation runs.
            Crossfade(
                targetState = state.onboardingCompleted,
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                label = "entry-root"
            ) { completed ->
                if (!completed) {
                    OnboardingScreen(
                        isRussian = isRussian,
                        onFinish = { model.completeOnboarding(it) }
                    )
                } else {
                    AppShell(
                        model = model,
                        repository = repository,
                        initialArticleRequest = request,
                        onArticleRequestConsumed = consumeArticleRoute,
                        identityToken = identityToken,
                        prefetchLoginImages = prefetchLoginImages,
                        publicationRevision = publicationRevision
                    )
                }
            }
        }
    }
}

/**
 * Shared page colour: it is the scheme's background and surface, the Surface fill, the placeholder
 * background and, at 0.96 alpha, the tab bar container.
 */
val FeedBackground = Color(0xFFFBF9FA)
val FeedBlue = Color(0xFFCBD8FF)

// The signed-in shell: sets up the view models and saved route state, runs the effects
// that keep them in step, and draws the active tab with the bottom tab bar.
@Composable
internal fun AuthenticatedTabs(
    state: SessionUiState,
    session: AppSessionViewModel,
    repository: NewsRepository,
    pendingArticle: ArticleRouteRequest?,
    consumeArticleRoute: (ArticleRouteRequest) -> Unit,
    publicationRevision: Int,
) {
    // Throws IllegalArgumentException when the profile is null, so this must only be composed for
    // a session that has a profile.
    val profile = requireNotNull(state.profile)
    // The factory runs only when this ViewModelStoreOwner has no FeedViewModel yet. Later
    // compositions get the same instance, so the language and subscription passed here are only
    // starting values; the effect further down pushes later changes.
    val feedModel: FeedViewModel = viewModel(factory = instanceFactory {
        FeedViewModel(
            repository,
            profile.language,
            profile.subscription,
            onSessionExpired = session::sessionExpired,
        )
    })
    // The categories model receives a callback that refreshes the feed's catalog with the next
    // revision number taken from the session.
    val categoriesModel: CategoriesViewModel = viewModel(factory = instanceFactory {
        CategoriesViewModel(repository, { feedModel.refreshCatalog(session.nextCatalogRevision()) }, onSessionExpired = session::sessionExpired)
    })
    val categoryNavigationModel: CategoryNavigationViewModel = viewModel(
        factory = instanceFactory { CategoryNavigationViewModel() },
    )
    val feedState by feedModel.state.collectAsStateWithLifecycle()
    // Tabs are plain strings. The when below renders "feed" and "categories", and any other value
    // falls to the profile branch.
    var selectedTab by rememberSaveable { mutableStateOf("feed") }
    var feedTabsVisible by rememberSaveable { mutableStateOf(true) }
    // A non-null pendingArticleId puts the article screen over everything, and a non-null
    // pendingCategoryId shows the category layer. These survive recreation. pendingCategory,
    // initialArticle and initialMetadata are only remembered, so after recreation the code looks
    // the category up in the loaded list and the article in the feed page.
    var pendingArticleId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingArticleRequestId by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCategoryId by rememberSaveable { mutableStateOf<String?>(null) }
    var categoryEntry by rememberSaveable { mutableStateOf<String?>(null) }
    var pendingCategory by remember { mutableStateOf<NewsCategory?>(null) }
    // The language tag the current route was opened under; the language effect compares it with
    // the live language.
    var routeLanguageTag by rememberSaveable { mutableStateOf(state.language.tag) }
    var initialArticle by remember { mutableStateOf<Article?>(null) }
    var initialMetadata by remember { mutableStateOf<ArticleMetadata?>(null) }
    // An open category keeps its view models under its entry id, or under the category id when there is none.
    val categoryKey = pendingCategoryId?.let { categoryEntry ?: it }
    // Null whenever no category is open, which blocks the category layer below.
    val categoryOwner = categoryKey?.let { categoryNavigationModel.owner(it) }
    // Runs after every successful composition, so the navigation model always learns which key, or
    // null, is currently in use.
    SideEffect { categoryNavigationModel.retainOnly(categoryKey) }
    // Each tab below is wrapped in its own SaveableStateProvider key, so a tab's rememberSaveable
    // state is kept while another tab is shown.
    val saveableStateHolder = rememberSaveableStateHolder()
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycleState by lifecycleOwner.lifecycle.currentStateAsState()
    // Only RESUMED counts, so a started but paused screen is treated as inactive.
    val lifecycleActive = lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // The feed counts as active only on its own tab, with no category or article over it, while
    // resumed.
    val feedActive = selectedTab == "feed" && pendingArticleId == null &&
        pendingCategoryId == null && lifecycleActive
    val categoriesState by categoriesModel.state.collectAsStateWithLifecycle()
    ObserveFeedUpdateLifecycle(feedModel)
    // Starts at the current revision, so the first composition requests nothing. Example: saved 0,
    // revision becomes 1, so one check runs with false and 1 is stored. After recreation with both
    // at 1, no repeat check runs.
    var handledPublicationRevision by rememberSaveable { mutableIntStateOf(publicationRevision) }
    LaunchedEffect(publicationRevision) {
        if (publicationRevision != handledPublicationRevision) {
            handledPublicationRevision = publicationRevision
            feedModel.requestUpdateCheck(false)
        }
    }
    // Also runs once on first composition, re-sending the values the model was created with.
    LaunchedEffect(profile.language, profile.subscription) {
        feedModel.updateConfiguration(profile.language, profile.subscription)
    }
    // Categories load when their tab is shown and also when a category route is open, so a
    // category opened without visiting the tab can still be found in the loaded list.
    LaunchedEffect(selectedTab, pendingCategoryId, profile.language, profile.subscription) {
        if (selectedTab == "categories" || pendingCategoryId != null) {
            categoriesModel.load(profile.language, profile.subscription)
        }
    }
    // A category route opened under another language tag is dropped together with any article
    // above it. With no category open, an open article is kept. On first composition the tags
    // match, so nothing is cleared.
    LaunchedEffect(state.language) {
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
    // Relaunched on every flip, so the feed model always hears the latest active flag.
    LaunchedEffect(feedActive) { feedModel.setActive(feedActive) }
    // An external article request clears any category route and switches to the feed tab. It also
    // drops the cached article, so the screen starts from the id alone. It stores the request id
    // so the article key differs even for an already open id, then consumes the request. The same
    // request object does not relaunch this effect.
    LaunchedEffect(pendingArticle) {
        if (pendingArticle == null) return@LaunchedEffect
        pendingCategoryId = null
        categoryEntry = null
        pendingCategory = null
        selectedTab = "feed"
        initialArticle = null
        initialMetadata = null
        pendingArticleId = pendingArticle.articleId
        pendingArticleRequestId = pendingArticle.id
        consumeArticleRoute(pendingArticle)
    }
    // Back returns to the feed tab only from another tab with no overlay open. With an overlay
    // open or on the feed tab, this handler stays disabled.
    BackHandler(enabled = pendingArticleId == null && pendingCategoryId == null && selectedTab != "feed") {
        selectedTab = "feed"
    }

    val russian = state.language == FeedLanguage.RU
    val navigationBottomPadding = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    // The bar is hidden under any overlay. On the feed tab it is also hidden while FeedScreen
    // reports its header collapsed through onHeaderExpanded.
    val showBottomTabs = pendingArticleId == null && pendingCategoryId == null
    val bottomTabsVisible = showBottomTabs &&
        (selectedTab != "feed" || feedTabsVisible)
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tab content stays composed under an overlay but is not placed, so its state and scroll
        // position survive while a category or article is open.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .navigationVisibility(showBottomTabs),
        ) {
            when (selectedTab) {
                "feed" -> saveableStateHolder.SaveableStateProvider("feed") {
                    // Opening from the feed caches the tapped article and metadata so the article
                    // screen can draw at once. Its request id is cleared because no external
                    // request is involved.
                    FeedScreen(
                        state = feedState,
                        selectAuthor = feedModel::selectAuthor,
                        selectCategory = feedModel::selectCategory,
                        refresh = feedModel::refresh,
                        retry = feedModel::retry,
                        loadMore = feedModel::loadMore,
                        // The tab bar covers the last 80.dp while it is shown.
                        bottomContentInset = navigationBottomPadding + if (feedTabsVisible) 80.dp else 0.dp,
                        isActive = feedActive,
                        onHeaderExpanded = { feedTabsVisible = it },
                        checkForUpdates = feedModel::checkForUpdates,
                        applyPendingUpdates = feedModel::applyPendingUpdates,
                        completeUpdateCheck = feedModel::completeUpdateCheck,
                        onOpenArticle = { article, metadata ->
                            pendingArticleId = article.id
                            initialArticle = article
                            initialMetadata = metadata
                            pendingArticleRequestId = null
                        },
                    )
                }
                "categories" -> saveableStateHolder.SaveableStateProvider("categories") {
                    // Active only while resumed and with no overlay. The extra 80.dp bottom
                    // padding clears the tab bar.
                    CategoriesScreen(
                        viewModel = categoriesModel,
                        language = state.language,
                        subscription = profile.subscription,
                        modifier = Modifier.padding(bottom = navigationBottomPadding + 80.dp),
                        isActive = lifecycleActive && showBottomTabs,
                        onOpenCategory = { category ->
                            pendingCategoryId = category.id
                            // A fresh entry per open, so the category's view models start anew.
                            categoryEntry = UUID.randomUUID().toString()
                            pendingCategory = category
                        },
                    )
                }
                else -> saveableStateHolder.SaveableStateProvider("profile") {
                    // Padded like the categories tab so content ends above the 80.dp tab bar and
                    // the navigation bar inset.
                    Box(modifier = Modifier.padding(bottom = navigationBottomPadding + 80.dp)) {
                        ProfileScreen(
                            state = state,
                            onLanguage = session::updateLanguage,
                            onSignOut = session::signOut,
                            onDelete = session::deleteAccount,
                            onDismissFailure = session::dismissFailure,
                        )
                    }
                }
            }
        }
        // The remembered category is used only if it still matches the route id. Otherwise, for
        // example after recreation, it comes from the loaded list. If neither has it, the
        // placeholder branch runs.
        val snapshotCategory = pendingCategory
            ?.takeIf { it.id == pendingCategoryId }
        val loadedCategory = categoriesState.allCategories
            .firstOrNull { it.id == pendingCategoryId }
        val originalCategory = snapshotCategory ?: loadedCategory
        if (pendingCategoryId != null && originalCategory != null && categoryOwner != null) {
            // Keyed by entry, so each open gets fresh composition. The FeedViewModel lives in the
            // category's own owner and is fixed to that category id, and it keeps the language and
            // subscription it was created with.
            key(categoryKey) {
                val categoryFeedModel: FeedViewModel = viewModel(
                    viewModelStoreOwner = categoryOwner,
                    factory = instanceFactory {
                        FeedViewModel(
                            repository = repository,
                            language = profile.language,
                            subscription = profile.subscription,
                            onSessionExpired = session::sessionExpired,
                            fixedCategoryId = originalCategory.id,
                        )
                    },
                )
                // The category layer stays composed but is not placed while an article is open
                // above it.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .navigationVisibility(pendingArticleId == null),
                ) {
                    CategoryDetailsScreen(
                        category = originalCategory,
                        categories = categoriesModel,
                        articles = categoryFeedModel,
                        language = profile.language,
                        subscription = profile.subscription,
                        isActive = pendingArticleId == null && lifecycleActive,
                        onBack = {
                            pendingCategoryId = null
                            categoryEntry = null
                            pendingCategory = null
                        },
                        onOpenArticle = { article, metadata ->
                            if (pendingCategoryId == originalCategory.id) {
                                // Reached only if the route still points at this category, so a
                                // callback arriving after the user left is ignored.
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
            // Shown when a category id is set but no category object is known. Example: not loaded
            // and no error gives a spinner. An error gives the load-failure text. Loaded without a
            // match gives the unavailable text.
            CategoryRoutePlaceholder(
                language = state.language,
                isLoading = categoriesState.isLoading ||
                    (!categoriesState.isLoaded && categoriesState.error == null),
                hasError = categoriesState.error != null,
                isVisible = pendingArticleId == null,
                onBack = {
                    pendingCategoryId = null
                    categoryEntry = null
                    pendingCategory = null
                },
                retry = categoriesModel::refresh,
            )
        }
        // Uses the cached article first, otherwise looks up the id in the current feed page. It
        // may be null, leaving ArticleScreen with just the id.
        if (pendingArticleId != null) {
            val navigationArticle = initialArticle
                ?: feedState.page?.articles?.firstOrNull { it.id == pendingArticleId }
            // Keyed on both ids, so a new external request for the same article remounts the
            // screen instead of reusing it.
            key(pendingArticleId, pendingArticleRequestId) {
                // The delegated property cannot be smart-cast, so !! restates the enclosing null
                // check.
                val articleIdentifier = pendingArticleId!!
                // When no metadata was cached, it is derived from the article and the feed's
                // catalog; with no article it stays null.
                val navigationMetadata = initialMetadata
                    ?: navigationArticle?.let { article ->
                        articleMetadata(article, feedState.catalog)
                    }
                // Back clears only the article state, so a category opened under it shows again.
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
        // The bar fades over 250 ms and slides by its own full height, since the offset lambda
        // returns the height unchanged.
        AnimatedVisibility(
            visible = bottomTabsVisible,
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
                // Each pair maps a route string to its label. The string also sets the icon and
                // the test tag "app.tab.<route>".
                listOf(
                    "feed" to (if (russian) "Лента" else "Feed"),
                    "categories" to (if (russian) "Категории" else "Categories"),
                    "profile" to (if (russian) "Профиль" else "Profile"),
                ).forEach { (destination, label) ->
                    NavigationBarItem(
                        selected = selectedTab == destination,
                        onClick = { selectedTab = destination },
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

// Opens the article only when nothing is pending and its category is still the selected one.
private fun onArticleAvailable(
    category: NewsCategory,
    pendingArticleId: MutableState<String?>,
    selectedCategoryId: MutableState<String?>,
    articleState: MutableState<Article?>,
    metadataState: MutableState<ArticleMetadata?>,
    requestIdState: MutableState<String?>,
    article: Article,
    metadata: ArticleMetadata,
) {
    if (
        pendingArticleId.value == null &&
        selectedCategoryId.value == category.id
    ) {
        articleState.value = article
        metadataState.value = metadata
        pendingArticleId.value = article.id
        // A fresh random request id changes the article key, so the article screen is rebuilt even
        // if the same id was shown before.
        requestIdState.value = UUID.randomUUID().toString()
    }
}

private fun onStringChanged(
    value: String,
    stringState: MutableState<String?>,
) {
    stringState.value = value
}

// Keeps the measured size but skips placement and hides from accessibility when not visible.
private fun Modifier.navigationVisibility(visible: Boolean): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)

        // Reports the full measured size whatever the flag, so the parent's layout does not shift.
        // Unplaced content is neither drawn nor hit-tested, but it stays composed.
        layout(placeable.width, placeable.height) {
            if (visible) {
                placeable.placeRelative(0, 0)
            }
        }
    }.semantics(mergeDescendants = false) {
        if (!visible) {
            hideFromAccessibility()
        }
    }

@Composable
private fun CategoryRoutePlaceholder(
    language: FeedLanguage,
    isLoading: Boolean,
    hasError: Boolean,
    isVisible: Boolean,
    onBack: () -> Unit,
    retry: () -> Unit,
) {
    val isRu = language == FeedLanguage.RU
    BackHandler(enabled = isVisible, onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationVisibility(isVisible)
            .background(FeedBackground)
            .systemBarsPadding()
            .testTag("categories.details.screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .testTag("categories.details.back"),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = if (isRu) "Назад" else "Back",
            )
        }
        // weight(1f) gives this box all the height left under the back button, so the message or
        // spinner is centred in it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag("categories.details.loading"),
                )
            } else {
                // Error text wins over the unavailable text, and each comes in Russian or English.
                val message = when {
                    hasError && isRu -> "Не удалось загрузить категорию"
                    hasError -> "Couldn’t load the category"
                    isRu -> "Категория недоступна"
                    else -> "Category unavailable"
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    // Retry appears for both the failure and the unavailable states and always
                    // calls the categories model's refresh.
                    TextButton(
                        onClick = retry,
                        modifier = Modifier.testTag("categories.details.retry"),
                    ) {
                        Text(if (isRu) "Повторить" else "Retry")
                    }
                }
            }
        }
    }
}

/**
 * Stopping the activity for anything other than a configuration change marks the screen as
 * backgrounded and cancels the feed's update check. The next resume requests an automatic update
 * check. The flag is saveable, so it survives recreation. Leaving composition also cancels the
 * check.
 */
@Composable
fun ObserveFeedUpdateLifecycle(feed: FeedViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = context.findActivity()
    var sentToBackground by rememberSaveable { mutableStateOf(false) }
    // Re-registers if the lifecycle, model or activity changes. Adding an observer replays events
    // up to the current state, so a saved true flag triggers the check on the replayed ON_RESUME.
    DisposableEffect(lifecycle, feed, activity) {
        val observer = LifecycleEventObserver { _, event ->
            val changingConfigurations = activity?.isChangingConfigurations == true
            when (event) {
                Lifecycle.Event.ON_STOP -> if (!changingConfigurations) {
                    sentToBackground = true
                    feed.cancelUpdateCheck()
                }
                Lifecycle.Event.ON_RESUME -> if (sentToBackground) {
                    sentToBackground = false
                    feed.requestUpdateCheck(allowsAutomaticUpdate = true)
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            feed.cancelUpdateCheck()
        }
    }
}

/**
 * Walks the ContextWrapper chain until it finds an Activity; it returns null if the chain ends at
 * a plain Context.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * Draws tab icons with the current content colour on a 24 dp canvas. "categories" gets a 2×2 grid
 * of rounded squares, "profile" a circle with a head and shoulder curve. Any other kind, "feed"
 * included, gets a framed square with a small box and four lines.
 */
@Composable
private fun TabIcon(kind: String) {
    val tint = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        // Icon coordinates are laid out on a 24-unit grid.
        val scale = size.width / 24f
        val stroke = Stroke(width = 1.6f * scale)
        when (kind) {
            "categories" -> listOf(3f, 14f).forEach { left ->
                listOf(3f, 14f).forEach { top ->
                    drawRoundRect(
                        color = tint,
                        topLeft = Offset(left * scale, top * scale),
                        size = Size(7f * scale, 7f * scale),
                        cornerRadius = CornerRadius(scale, scale),
                        style = stroke,
                    )
                }
            }
            "profile" -> {
                // The outer ring has radius 10, centred at (12, 12), so it spans 2 to 22 on the
                // grid.
                drawCircle(tint, radius = 10f * scale, center = Offset(12f * scale, 12f * scale), style = stroke)
                drawCircle(tint, radius = 3f * scale, center = Offset(12f * scale, 8f * scale), style = stroke)
                drawPath(
                    Path().apply {
                        moveTo(5f * scale, 19f * scale)
                        // The curve runs from (5, 19) to (19, 19), with both control points at
                        // height 12, so it bows upward under the head.
                        cubicTo(5f * scale, 12f * scale, 19f * scale, 12f * scale, 19f * scale, 19f * scale)
                    },
                    tint,
                    style = stroke,
                )
            }
            else -> {
                // An 18-unit frame from 3 to 21 on each axis.
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(3f * scale, 3f * scale),
                    size = Size(18f * scale, 18f * scale),
                    cornerRadius = CornerRadius(scale, scale),
                    style = stroke,
                )
                drawRect(
                    color = tint,
                    topLeft = Offset(6f * scale, 6f * scale),
                    size = Size(5f * scale, 5f * scale),
                    style = stroke,
                )
                // Two short lines to the right of the small box, from x 14 to 18.
                listOf(7f, 10f).forEach { y ->
                    drawLine(
                        color = tint,
                        start = Offset(14f * scale, y * scale),
                        end = Offset(18f * scale, y * scale),
                        strokeWidth = stroke.width,
                    )
                }
                // Two full-width lines under the box, from x 6 to 18.
                listOf(14f, 17f).forEach { y ->
                    drawLine(
                        color = tint,
                        start = Offset(6f * scale, y * scale),
                        end = Offset(18f * scale, y * scale),
                        strokeWidth = stroke.width,
                    )
                }
            }
        }
    }
}
