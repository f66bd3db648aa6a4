package org.elderel.app.ui

import android.view.HapticFeedbackConstants
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.LayerOutsets
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.elderel.app.data.Article
import org.elderel.app.data.Author
import org.elderel.app.data.FeedLanguage
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.FeedPage
import org.elderel.app.feed.FeedUiState
import org.elderel.app.feed.HeaderScrollPolicy

@Composable
fun FeedScreen(
    state: FeedUiState,
    selectAuthor: (String) -> Unit,
    selectCategory: (String) -> Unit,
    refresh: () -> Unit,
    retry: () -> Unit,
    loadMore: () -> Unit = {},
    isActive: Boolean = true,
    bottomContentInset: Dp = 0.dp,
    onOpenArticle: (Article, ArticleMetadata) -> Unit = { _, _ -> },
    onHeaderExpanded: (Boolean) -> Unit = {},
    checkForUpdates: suspend () -> Boolean = { false },
    applyPendingUpdates: () -> Boolean = { false },
    completeUpdateCheck: (Long) -> Unit = {},
) {
    val density = LocalDensity.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    val headerPx = rememberSaveable { mutableFloatStateOf(0f) }
    // Rebuilt when density changes and seeded from the saveable offset, so the header position
    // survives recreation.
    val policy = remember(density.density) {
        HeaderScrollPolicy(density.density).apply { setOffset(headerPx.floatValue) }
    }
    val refreshPullPx = remember { mutableFloatStateOf(0f) }
    val settlementJob = remember { mutableStateOf<Job?>(null) }
    val activeList = remember { mutableStateOf<LazyListState?>(null) }
    val isTouching = remember { mutableStateOf(false) }
    // Last header endpoint reached: 0 = expanded, 1 = collapsed.
    val lastCollapseProgressBucket = remember {
        // Seeded from the saved offset so that recreating the screen while collapsed does not fire
        // a haptic tick when the effect at 189 first runs.
        mutableIntStateOf(if (headerPx.floatValue == policy.rangePx) 1 else 0)
    }
    val currentRefresh = rememberUpdatedState(refresh)
    val currentRefreshing = rememberUpdatedState(state.isRefreshing)
    val backdropLayer = rememberGraphicsLayer()
    val reducedMotion = rememberReducedMotion()
    val headerCallback = rememberUpdatedState(onHeaderExpanded)
    val requestMore = rememberUpdatedState(loadMore)
    val currentState = rememberUpdatedState(state)
    val updateApplier = rememberUpdatedState(applyPendingUpdates)
    val pendingUpdateChecker = rememberUpdatedState(checkForUpdates)
    val updateCompleter = rememberUpdatedState(completeUpdateCheck)
    val isRussian = state.language == FeedLanguage.RU
    val collapse = (headerPx.floatValue / policy.rangePx).coerceIn(0f, 1f)
    val categoryHeading = if (isRussian) "Избранные категории" else "Favorite categories"
    val headingStyle = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 21.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // Width minus 16dp padding on each side, floored at 1dp so the measuring Constraints never get
    // a negative width.
    val screenWidth = (LocalConfiguration.current.screenWidthDp.dp - 32.dp).coerceAtLeast(1.dp)
    val textMeasurer = rememberTextMeasurer()
    // The heading is measured at its laid-out width, so a translation that wraps reports its real
    // height to the header layout.
    val headingHeight = with(density) {
        textMeasurer.measure(
            categoryHeading,
            headingStyle,
            constraints = Constraints(maxWidth = screenWidth.roundToPx()),
        ).size.height.toDp()
    }
    val headerLayout = feedHeaderLayout(
        collapse,
        headingHeight,
        state.catalog.categories.size,
        reducedMotion,
    )
    val authorImageAssets = remember(
        state.catalog.authors,
        state.subscription,
    ) {
        val catalogAuthors = state.catalog.authors
        catalogAuthors
            .filter {
                // Particle assets leave out the author whose id marks allAuthorsSelected and any
                // author the subscription does not allow.
                it.id != "10000000-0000-0000-0000-000000000000" && state.subscription.allows(it.requiredTier)
            }
            .mapNotNull(Author::imageAsset)
    }
    val authorScrollState = rememberScrollState()
    val allAuthorsSelected = state.selectedAuthor == "10000000-0000-0000-0000-000000000000"
    val headerIsExpanded = headerLayout.inlineProgress < 1f
    val allAuthorsParticleState = rememberAllAuthorsParticleState(
        authorImageAssets,
        isActive &&
            allAuthorsSelected &&
            headerIsExpanded &&
            authorScrollState.value < with(density) { 64.dp.roundToPx() },
        isActive && (headerIsExpanded || allAuthorsSelected),
    )
    val statusTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val headerHeight = statusTopPadding + headerLayout.totalHeight
    LaunchedEffect(headerPx.floatValue) {
        // Only an exact endpoint changes the bucket. Mid-range offsets leave it as is, so a drag
        // that returns to the same end it left does not tick again.
        val bucket = when {
            headerPx.floatValue == 0f -> 0
            headerPx.floatValue == policy.rangePx -> 1
            else -> null
        }
        if (bucket != null && bucket != lastCollapseProgressBucket.intValue) {
            lastCollapseProgressBucket.intValue = bucket
            view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        }
    }
    // Keyed on the boolean rather than the offset, so the callback runs only when the expanded
    // state flips or the screen becomes active, not on every pixel.
    LaunchedEffect(headerPx.floatValue == 0f, isActive) {
        if (isActive) {
            headerCallback.value(headerPx.floatValue == 0f)
        }
    }
    LaunchedEffect(
        state.pendingUpdateCheck,
        isActive,
        state.isLoading,
        state.isRefreshing,
        activeList.value,
    ) {
        val request = state.pendingUpdateCheck ?: return@LaunchedEffect
        if (!isActive || state.isLoading || state.isRefreshing || state.error || activeList.value == null) {
            return@LaunchedEffect
        }
        // The article-start position is sampled before the suspending check and again after it. An
        // automatic update is applied only if the list was at the start both times, so content
        // never jumps under a user who scrolled or touched during the check.
        val startedAtArticleStart = isAtArticleStart(activeList, isTouching, refreshPullPx, settlementJob)
        val synchronized = pendingUpdateChecker.value()
        // currentState can already hold a newer request before this effect is restarted. Only the
        // request this run began with is applied and completed; the newer one is handled by the
        // restarted effect.
        if (synchronized && currentState.value.pendingUpdateCheck == request) {
            if (
                request.allowsAutomaticUpdate &&
                startedAtArticleStart &&
                isAtArticleStart(activeList, isTouching, refreshPullPx, settlementJob)
            ) {
                updateApplier.value()
            }
            // Completion is reported whenever the check synchronized, whether or not the update
            // was applied.
            updateCompleter.value(request.id)
        }
    }
    val previousPageKey = rememberSaveable { mutableStateOf<String?>(null) }
    // The header is re-expanded only when moving from one page to a different page that asks for
    // it. previousPageKey is saveable, so restoring the same page after recreation is not treated
    // as a change.
    LaunchedEffect(state.page?.key) {
        val targetPage = state.page ?: return@LaunchedEffect
        refreshPullPx.floatValue = 0f
        val previousKey = previousPageKey.value
        if (previousKey != null && previousKey != targetPage.key && targetPage.expandHeader) {
            settleTo(reducedMotion, scope, settlementJob, policy, headerPx, 0f)
        }
        previousPageKey.value = targetPage.key
    }
    LaunchedEffect(
        activeList.value,
        isActive,
        state.isLoading,
        state.isRefreshing,
        state.hasMore,
        state.isLoadingMore,
        state.loadMoreError,
        state.page?.articles?.size,
    ) {
        val initialList = activeList.value ?: return@LaunchedEffect
        if (!isActive) return@LaunchedEffect
        // Near the end when the estimated remaining content is within 1.5 viewports.
        snapshotFlow {
            val layoutInfo = initialList.layoutInfo
            val last = layoutInfo.visibleItemsInfo.lastOrNull()
            // An empty list or nothing laid out never counts as near the end.
            if (last != null && layoutInfo.totalItemsCount != 0) {
                val averageSize = layoutInfo.visibleItemsInfo.map { it.size }.average().toFloat()
                (layoutInfo.totalItemsCount - last.index - 1) * averageSize + last.offset + last.size -
                    layoutInfo.viewportEndOffset <=
                    (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset) * 1.5f
            } else {
                false
            }
        }
            .distinctUntilChanged()
            .collect { nearEnd ->
                val current = currentState.value
                if (
                    nearEnd &&
                    current.hasMore &&
                    !current.isLoading &&
                    !current.isRefreshing &&
                    !current.isLoadingMore &&
                    !current.loadMoreError
                ) {
                    requestMore.value()
                }
            }
    }
    // Remembered only on policy, so it reads lambdas and flags through the rememberUpdatedState
    // holders above instead of capturing stale values.
    val connection = remember(policy) {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // Only direct user drags move the header or build pull. Flings and other sources
                // pass through unchanged.
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Upward movement first takes back any pending refresh pull.
                if (available.y < 0f && refreshPullPx.floatValue > 0f) {
                    // With both values negative, max keeps the smaller magnitude. For example,
                    // available -30 with a pull of 20 gives applied -20. The pull drops to 0, and
                    // the remaining -10 goes on to the list.
                    val applied = max(available.y, -refreshPullPx.floatValue)
                    refreshPullPx.floatValue += applied
                    return Offset(0f, applied)
                }
                // Only once the pull is gone does the header consume. listAtTop lets the policy
                // withhold expansion while the list is still scrolled down.
                val consumed = policy.consumeScroll(available.y, listAtTop(activeList))
                headerPx.floatValue = policy.offsetPx
                return Offset(0f, consumed)
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource,
            ): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                if (
                    available.y > 0f &&
                    listAtTop(activeList) &&
                    policy.offsetPx == 0f &&
                    policy.expandAllowed &&
                    !currentRefreshing.value
                ) {
                    // Overscroll at the top with the header fully expanded becomes pull at half
                    // rate, capped at 110dp. All of it is reported consumed, so nothing reaches
                    // the list.
                    refreshPullPx.floatValue =
                        (refreshPullPx.floatValue + available.y * 0.5f).coerceAtMost(density.density * 110f)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (refreshPullPx.floatValue > 0f) {
                    // Refresh fires if the pull reached 64dp. At density 2 that is 128px, which is
                    // 256px of finger travel at half rate. The pull is cleared either way.
                    if (refreshPullPx.floatValue >= 64f * density.density) currentRefresh.value()
                    refreshPullPx.floatValue = 0f
                }
                // A null settlement means the header needs no animation and the fling passes to
                // the list untouched. consumeFling decides whether the list still gets the
                // velocity.
                val settlement = policy.endGesture(available.y) ?: return Velocity.Zero
                settleTo(
                    reducedMotion,
                    scope,
                    settlementJob,
                    policy,
                    headerPx,
                    settlement.targetOffsetPx,
                )
                return if (settlement.consumeFling) Velocity(0f, available.y) else Velocity.Zero
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(feedBackground)
            .testTag("feed.screen")
            .pointerInput(policy) {
                awaitPointerEventScope {
                    while (true) {
                        // The Initial pass sees press and release before children handle them and
                        // consumes nothing, so isTouching stays accurate even while the list owns
                        // the drag.
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        when (event.type) {
                            PointerEventType.Press -> isTouching.value = true
                            PointerEventType.Release, PointerEventType.Exit -> isTouching.value = false
                        }
                    }
                }
            }
            .nestedScroll(connection),
    ) {
        // A placeholder page with no articles keeps AnimatedContent supplied with a target while
        // state.page is null.
        val page = state.page ?: FeedPage(
            state.selectedAuthor,
            state.selectedCategory,
            emptyList(),
            language = state.language,
            subscription = state.subscription,
        )
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                val direction = targetState.direction
                if (reducedMotion || direction == 0) {
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    val spec = tween<IntOffset>(350, easing = CubicBezierEasing(0.38f, .7f, .125f, 1f))
                    slideInHorizontally(spec) { width -> width * direction } togetherWith
                        slideOutHorizontally(spec) { width -> -width * direction }
                }
            },
            contentKey = FeedPage::key,
            label = "feed pages",
        ) { targetPage ->
            val isCurrentPage = targetPage.key == page.key
            FeedPageContent(
                page = targetPage,
                state = state,
                isActive = isActive && isCurrentPage,
                reducedMotion = reducedMotion,
                headerHeight = headerHeight,
                headerLayout = headerLayout,
                bottomContentInset = bottomContentInset,
                backdropLayer = backdropLayer,
                onRefresh = refresh,
                onRetry = retry,
                onLoadMore = loadMore,
                onOpenArticle = onOpenArticle,
                onStateChange = { if (isCurrentPage) activeList.value = it },
            )
        }
        // This is the first visible item's pixel offset plus the header offset, not the total list
        // scroll.
        val activeScroll = (activeList.value?.firstVisibleItemScrollOffset ?: 0) + headerPx.floatValue
        FeedBackdrop(backdropLayer, Modifier.fillMaxWidth().height(headerHeight + 28.dp), activeScroll)
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = statusTopPadding)
                .scrollable(
                    rememberScrollableState { delta ->
                        -(activeList.value?.dispatchRawDelta(-delta) ?: 0f)
                    },
                    Orientation.Vertical,
                    enabled = isActive,
                )
                .testTag("feed.header")
                .semantics {
                    // The small margins let float rounding near either end still report a settled
                    // state.
                    stateDescription = when {
                        collapse >= 0.999f -> "collapsed"
                        collapse <= 0.001f -> "expanded"
                        else -> "transitioning"
                    }
                },
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(headerLayout.titleHeight)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (
                    headerLayout.inlineProgress > 0f &&
                    state.catalog.authors.any { it.id == state.selectedAuthor }
                ) {
                    // The enclosing any() check guarantees a match, so the !! below cannot throw.
                    val inlineAuthor = state.catalog.authors.firstOrNull { it.id == state.selectedAuthor }
                    Box(
                        Modifier
                            .width(40.dp * headerLayout.inlineProgress)
                            .height(48.dp)
                            .wrapContentSize(Alignment.CenterStart, unbounded = true)
                            .graphicsLayer { alpha = headerLayout.inlineProgress }
                            .then(
                                if (headerLayout.inlineProgress < 1f) {
                                    Modifier.semantics { hideFromAccessibility() }
                                } else {
                                    Modifier
                                },
                            ),
                    ) {
                        Box(
                            Modifier
                                .width(32.dp)
                                .height(48.dp)
                                .clickable(enabled = headerLayout.inlineProgress == 1f) {
                                    scope.launch {
                                        settleTo(reducedMotion, scope, settlementJob, policy, headerPx, 0f)
                                    }
                                }
                                .testTag("feed.compactAuthor"),
                            contentAlignment = Alignment.Center,
                        ) {
                            AuthorAvatar(
                                inlineAuthor!!,
                                allAuthorsParticleState,
                                32.dp,
                                true,
                                false,
                                false,
                            )
                        }
                    }
                }
                Text(
                    text = if (isRussian) "Лента" else "Feed",
                    modifier = Modifier
                        .testTag("feed.title"),
                    fontSize = headerLayout.titleFontSize,
                    fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.SansSerif,
                    lineHeight = headerLayout.titleLineHeight,
                    style = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(headerLayout.authorsHeight)
                    .horizontalScroll(authorScrollState)
                    .padding(horizontal = 16.dp)
                    .wrapContentHeight(Alignment.Top, unbounded = true)
                    .graphicsLayer {
                        alpha = 1f - headerLayout.inlineProgress
                        outsets = LayerOutsets(4.dp)
                    }
                    .then(
                        if (headerLayout.inlineProgress > 0f) {
                            Modifier.semantics { hideFromAccessibility() }
                        } else {
                            Modifier
                        },
                    ),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                state.catalog.authors.forEach { author ->
                    val avatarSize = headerLayout.avatarSize
                    val allowed = state.subscription.allows(author.requiredTier)
                    Box(
                        Modifier
                            .size(avatarSize)
                            .then(
                                if (headerLayout.inlineProgress == 0f) {
                                    Modifier.clickable(enabled = allowed) { selectAuthor(author.id) }
                                } else {
                                    Modifier
                                },
                            )
                            .testTag("feed.author.${author.id}")
                            .semantics {
                                contentDescription = author.name
                                selected = state.selectedAuthor == author.id
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        AuthorAvatar(
                            author,
                            allAuthorsParticleState,
                            avatarSize,
                            state.selectedAuthor == author.id,
                            headerLayout.inlineProgress == 0f,
                        )
                        if (!allowed) {
                            val requiredTier = author.requiredTier
                            Icon(
                                Icons.Default.Lock,
                                if (isRussian) "Требуется $requiredTier" else "Requires $requiredTier",
                                modifier = Modifier
                                    .size(16.dp)
                                    .align(Alignment.TopEnd)
                                    .offset(y = (-8).dp),
                                tint = Color(0xFF666666),
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(headerLayout.categoryPadding))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headerLayout.categoryHeadingHeight)
                    .padding(horizontal = 16.dp)
                    .wrapContentHeight(Alignment.Top, unbounded = true),
            ) {
                Text(
                    categoryHeading,
                    Modifier
                        .graphicsLayer { alpha = headerLayout.headingOpacity }
                        .testTag("feed.categoryHeading"),
                    style = headingStyle,
                )
            }
            CategoryRow(state, headerLayout, isActive, selectCategory)
            Spacer(Modifier.height(headerLayout.categoryPadding))
        }
        if (state.isRefreshing || refreshPullPx.floatValue > 0f) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(top = headerHeight + 10.dp),
                contentAlignment = Alignment.TopCenter,
            ) {
                if (state.isRefreshing) {
                    CircularProgressIndicator(Modifier.size(24.dp))
                } else {
                    CircularProgressIndicator(
                        progress = { refreshPullPx.floatValue / (64f * density.density) },
                        modifier = Modifier.size(24.dp),
                    )
                }
            }
        }
    }
}
