/*
 * Shows one news category as a collapsing header over a paged article list, with buttons that
 * follow, unfollow or replace the category. Category and feed state come from the two view models.
 * Derived actions and messages go to the header, whose callbacks feed updateSubscription, which
 * waits for the write and may call onBack. The header height, list state, pointer flag, gesture
 * start and running settle job are shared by offset(), settle(), the snap collector and the custom
 * fling, which all move the list toward a target from CategoryHeaderScrollPolicy. The list is
 * composed only after the header has reported its height, because the spacer item and every snap
 * computation depend on it.
 */
package org.elderel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateTo
import androidx.compose.animation.core.calculateTargetValue
import androidx.compose.animation.core.tween
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.ScrollableDefaults
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.stopScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.elderel.app.categories.CategoriesMutation
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryHeaderScrollPolicy
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.SubscriptionTier
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.FeedViewModel

@Composable
fun CategoryDetailsScreen(
    category: NewsCategory,
    categories: CategoriesViewModel,
    articles: FeedViewModel,
    language: FeedLanguage,
    subscription: SubscriptionTier,
    isActive: Boolean,
    onBack: () -> Unit,
    onOpenArticle: (Article, ArticleMetadata) -> Unit,
) {
    // Both flows are collected with the lifecycle, so recomposition follows every new state the
    // view models emit.
    val categoriesState by categories.state.collectAsStateWithLifecycle()
    val feedState by articles.state.collectAsStateWithLifecycle()
    // These wrappers let coroutines launched earlier, such as a pending write or the load-more
    // collector, read the newest values rather than the ones captured at launch.
    val latestFeedState by rememberUpdatedState(feedState)
    val latestIsActive by rememberUpdatedState(isActive)
    val latestOnBack by rememberUpdatedState(onBack)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    val reducedMotion = rememberReducedMotion()
    val listState = rememberLazyListState()
    val layer = rememberGraphicsLayer()
    // Saved per category id, so a restored screen gets its last header height back, while a
    // different category starts from 0.
    var headerHeight by rememberSaveable(category.id) { mutableFloatStateOf(0f) }
    // Not saved, so after recreation the list stays hidden until the header reports its height
    // again.
    var headerMeasured by remember { mutableStateOf(false) }
    var viewportHeight by remember { mutableIntStateOf(0) }
    var pointerDown by remember { mutableStateOf(false) }
    var gestureStart by remember { mutableFloatStateOf(0f) }
    // Holds the running settle job so that a new touch, a new target or going inactive can cancel
    // it.
    var settling by remember { mutableStateOf<Job?>(null) }
    var writeAttempted by remember { mutableStateOf(false) }
    // Incremented every time isActive changes; a write compares it with the value it captured to
    // learn whether the screen was left or re-entered meanwhile.
    var requestGeneration by remember { mutableIntStateOf(0) }
    // Maps an item key to its measured height plus the 16dp bottom padding; read to compute
    // tailPadding.
    val itemHeights = remember { mutableStateMapOf<String, Int>() }

    // Scroll distance of the list, counting the whole header once it has scrolled out of view.
    fun offset(): Float =
        if (listState.firstVisibleItemIndex == 0) {
            // The header spacer is item 0, so this is how many pixels of the header have scrolled
            // off.
            listState.firstVisibleItemScrollOffset.toFloat()
        } else {
            // Past the header only the offset inside the current first item is added, so every
            // position there compares greater than headerHeight. For example, header 200, first
            // item index 2 scrolled 30 gives 231.
            headerHeight + 1f + listState.firstVisibleItemScrollOffset
        }

    // Starts a scroll toward target, cancelling any settle already running so that two animations
    // never drive the list at once.
    fun settle(target: Float) {
        settling?.cancel()
        settling = scope.launch {
            if (reducedMotion) {
                // Reduced motion jumps directly: item 0 is put first with target pixels scrolled
                // off.
                listState.scrollToItem(0, target.toInt())
            } else {
                // Animates by the difference from the offset read when the coroutine starts, over
                // 300ms.
                listState.animateScrollBy(target - offset(), tween(300))
            }
        }
    }

    // Ignored while the screen is inactive or a save is running, so taps during a save start no
    // second write.
    fun updateSubscription(kind: CategoryDetailsActionKind, replaced: String? = null) {
        if (!latestIsActive || categoriesState.isSaving) return
        // From now on a categories error is shown as updateAlert.
        writeAttempted = true
        val generation = requestGeneration
        // A non-null replaced id selects a swap of that followed category for this one. Otherwise
        // setFollowed gets true only for ADD.
        val write = if (replaced != null) {
            categories.replaceCategory(replaced, category.id)
        } else {
            categories.setFollowed(category.id, kind == CategoryDetailsActionKind.ADD)
        }
        scope.launch {
            val saved = try {
                // Any other exception thrown by the write is not caught here.
                write.await()
            } catch (e: CancellationException) {
                // Rethrows if this screen's scope is being cancelled. If only the write was
                // cancelled, it counts as not saved and the screen stays.
                currentCoroutineContext().ensureActive()
                false
            }
            // Leave only if nothing else happened on the screen while the write was running.
            if (saved && latestIsActive && requestGeneration == generation) latestOnBack()
        }
    }

    val ru = language == FeedLanguage.RU
    val isFollowed = categoriesState.followedCategories.any { it.id == category.id }
    val isLocked = categoriesState.isLocked(category)
    // A followed category offers only REMOVE. An unfollowed one offers ADD and REPLACE.
    val actions = (
        if (isFollowed) {
            listOf(CategoryDetailsActionKind.REMOVE)
        } else {
            listOf(CategoryDetailsActionKind.ADD, CategoryDetailsActionKind.REPLACE)
        }
    ).map { actionKind ->
        val baseEnabled = when (actionKind) {
            // ADD needs an unlocked category and free room under the follow limit.
            CategoryDetailsActionKind.ADD -> !isLocked && !categoriesState.hasReachedFollowLimit
            // REMOVE is refused once the minimum number of follows is reached.
            CategoryDetailsActionKind.REMOVE -> !categoriesState.hasReachedMinimumFollows
            // REPLACE needs an unlocked category and at least one followed category to swap out.
            CategoryDetailsActionKind.REPLACE -> !isLocked && categoriesState.followedCategories.isNotEmpty()
        }
        // Highlights the action behind the mutation in progress: Replace marks REPLACE, Follow
        // marks ADD or REMOVE, whichever is shown. Anything else marks none.
        val selected = when (categoriesState.mutation) {
            is CategoriesMutation.Replace -> actionKind == CategoryDetailsActionKind.REPLACE
            is CategoriesMutation.Follow -> actionKind != CategoryDetailsActionKind.REPLACE
            else -> false
        }
        // While saving, every action is disabled, whatever its own rule says.
        CategoryDetailsAction(actionKind, baseEnabled && !categoriesState.isSaving, selected)
    }
    // The minimum-follow message wins over the lock message, and only for a followed category. A
    // missing minimum prints as 0.
    val policyMismatchMessage = when {
        isFollowed && categoriesState.hasReachedMinimumFollows -> if (ru) {
            "Минимальное количество выбранных категорий: ${categoriesState.minCategoryFollows ?: 0}."
        } else {
            "Minimum number of selected categories: ${categoriesState.minCategoryFollows ?: 0}."
        }
        // Any required tier other than MAX is named Pro.
        isLocked -> if (ru) {
            "Доступно с подпиской ${if (category.requiredTier == SubscriptionTier.MAX) "Макс" else "Про"}."
        } else {
            "Requires a ${if (category.requiredTier == SubscriptionTier.MAX) "Max" else "Pro"} subscription."
        }
        else -> null
    }
    // Shown only after this screen tried a write, so an error left over from elsewhere stays
    // hidden until then.
    val updateAlert = if (writeAttempted && categoriesState.error != null) {
        if (ru) {
            "Не удалось изменить категории. Попробуйте ещё раз."
        } else {
            "Could not update categories. Please try again."
        }
    } else null

    // Back is intercepted only while active; otherwise it passes to other handlers.
    BackHandler(enabled = isActive, onBack = onBack)

    LaunchedEffect(language, subscription) {
        articles.updateConfiguration(language, subscription)
    }
    // Runs on every activation change, so the feed view model always knows whether this screen is
    // in front.
    LaunchedEffect(isActive) {
        articles.setActive(isActive)
        requestGeneration += 1
        // Going inactive stops both the settle animation and any fling, so the list does not move
        // behind another screen.
        if (!isActive) {
            settling?.cancel()
            listState.stopScroll()
        }
    }
    DisposableEffect(articles) {
        // Deactivates the feed when the screen leaves composition or the view model instance
        // changes.
        onDispose { articles.setActive(false) }
    }

    // Restarts when the header height changes, so the collector never snaps against a stale
    // height.
    LaunchedEffect(isActive, listState, headerHeight, headerMeasured) {
        if (!isActive || !headerMeasured) return@LaunchedEffect
        // Emits on any change of scrolling, pointer state or offset. Once the list is idle and no
        // finger is down, the current offset is passed as projection, start and current. A scroll
        // happens only if the policy answers with a different offset.
        snapshotFlow {
            Triple(listState.isScrollInProgress, pointerDown, offset())
        }.collect { (isScrolling, isPointerDown, current) ->
            if (!isScrolling && !isPointerDown) {
                val target = CategoryHeaderScrollPolicy.targetOffset(
                    current,
                    current,
                    current,
                    headerHeight,
                    density.density,
                )
                if (target != current) settle(target)
            }
        }
    }

    // Restarts on each feed change, so a page that arrives while still near the end is measured
    // again and can trigger the next load.
    LaunchedEffect(
        isActive,
        feedState.isLoading,
        feedState.isRefreshing,
        feedState.hasMore,
        feedState.isLoadingMore,
        feedState.loadMoreError,
        feedState.page?.articles?.size,
    ) {
        if (!isActive) return@LaunchedEffect
        // True once the remaining, estimated content fits into one and a half viewports.
        snapshotFlow {
            // Only real items are averaged; the header spacer and tail spacer are left out.
            val layoutInfo = listState.layoutInfo
            val visible = layoutInfo.visibleItemsInfo.filter { it.key != "header" && it.key != "tail" }
            val last = visible.lastOrNull()
            // Items after the last visible one, minus the tail, times the average visible size,
            // plus how far the last item overflows the viewport. For example, 12 items with the
            // last at index 8, an average of 300, and an overflow of 200 give 800, which is within
            // 2400 for a 1600px viewport.
            last != null && visible.isNotEmpty() &&
                (layoutInfo.totalItemsCount - last.index - 2).coerceAtLeast(0) * visible.map { it.size }.average() +
                last.offset + last.size - layoutInfo.viewportEndOffset <=
                (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset) * 1.5
        }.distinctUntilChanged().collect { nearEnd ->
            if (nearEnd && latestFeedState.hasMore) articles.loadMore()
        }
    }

    val decay = rememberSplineBasedDecay<Float>()
    val nativeFling = ScrollableDefaults.flingBehavior()
    // Rebuilt when the header height, density or motion setting changes, so a fling never uses
    // stale values.
    val fling = remember(listState, nativeFling, decay, headerHeight, density, reducedMotion) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                // Once the header is fully gone, flings behave natively.
                if (listState.firstVisibleItemIndex > 0) {
                    return with(nativeFling) { this@performFling.performFling(initialVelocity) }
                }
                val current = offset()
                // Where a free decay from the release velocity would stop, measured in header
                // offset.
                val projected = current + decay.calculateTargetValue(0f, initialVelocity)
                val target = CategoryHeaderScrollPolicy.targetOffset(
                    projected,
                    gestureStart,
                    current,
                    headerHeight,
                    density.density,
                )
                // When the policy keeps the projected stop, the native fling runs unchanged.
                if (target == projected) {
                    return with(nativeFling) { this@performFling.performFling(initialVelocity) }
                }
                if (reducedMotion) {
                    // Reduced motion applies the whole correction in one step.
                    scrollBy(target - current)
                } else {
                    var previous = 0f
                    // The animation yields a running total, so previous turns it into per-frame
                    // deltas. For example, 30, 70, 120 become scrollBy calls of 30, 40 and 50.
                    AnimationState(0f).animateTo(target - current, tween(300)) {
                        scrollBy(value - previous)
                        previous = value
                    }
                }
                // No velocity is left over, so nothing continues past the target.
                return 0f
            }
        }
    }
    // The part of the header still on screen: header 200 at offset 50 gives 150, and anything past
    // the header gives 0. Used to place the scroll indicator.
    val headerVisible by remember { derivedStateOf { (headerHeight - offset()).coerceAtLeast(0f) } }

    val loadedArticles = feedState.page?.articles.orEmpty()
    // Mirrors, in order, the keys of the sections emitted below, without header and tail. A key
    // missing here or there keeps measuredContent null.
    val itemKeys = buildList {
        add("divider")
        if (feedState.refreshError) add("refreshError")
        add("primary")
        if (!feedState.isLoading && !feedState.error) {
            addAll(loadedArticles.drop(1).map { it.id })
        }
        if (feedState.isLoadingMore || feedState.loadMoreError) add("more")
    }
    // Summed only when every item has been measured; until then tailPadding is 0.
    val measuredContent = if (itemKeys.all { it in itemHeights }) {
        itemKeys.sumOf { itemHeights[it] ?: 0 }
    } else null
    // Extra space below the last item so the header can always scroll out of view.
    val tailPadding = if (measuredContent != null) {
        (viewportHeight - measuredContent - with(density) { 40.dp.roundToPx() }).coerceAtLeast(0)
    } else 0

    // Children draw in order: list, backdrop, header, then the indicator on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FeedBackground)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("categories.details.screen"),
        contentAlignment = Alignment.TopStart,
    ) {
        // Composed only after the header reported its height, so the spacer item starts at the
        // right size.
        if (headerMeasured) {
            PullToRefreshBox(
                isRefreshing = feedState.isRefreshing,
                onRefresh = { if (isActive && !categoriesState.isSaving) articles.refresh() },
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 56.dp),
            ) {
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .onSizeChanged { viewportHeight = it.height }
                        .testTag("categories.details.scroll." + category.id)
                        .pointerInput(listState) {
                            // Watches touches in the Initial pass without consuming them, so the
                            // list still receives and scrolls them.
                            awaitEachGesture {
                                awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                                // A new touch stops any settle, and the collector holds off while
                                // pointerDown is true.
                                settling?.cancel()
                                pointerDown = true
                                // Recorded as the gesture start that the fling hands to the
                                // policy.
                                gestureStart = offset()
                                // Loops until every pointer is lifted, covering multi-finger
                                // gestures.
                                do {
                                    val event = awaitPointerEvent(PointerEventPass.Initial)
                                } while (event.changes.any { it.pressed })
                                pointerDown = false
                            }
                        }
                        .drawWithContent {
                            // Records the list into the shared layer, which FeedBackdrop also
                            // draws, then draws it here.
                            layer.record { this@drawWithContent.drawContent() }
                            drawLayer(layer)
                        },
                    state = listState,
                    flingBehavior = fling,
                    userScrollEnabled = isActive && !categoriesState.isSaving,
                ) {
                    // Wraps a block in an item and records its measured height under the key.
                    fun LazyListScope.section(key: String, content: @Composable () -> Unit) {
                        item(key = key) {
                            Box(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 16.dp)
                                    .padding(bottom = 16.dp)
                                    .onSizeChanged {
                                        // onSizeChanged sits after the padding and reports the
                                        // inner size, so the 16dp bottom padding is added back.
                                        itemHeights[key] = it.height + with(density) { 16.dp.roundToPx() }
                                    },
                            ) {
                                content()
                            }
                        }
                    }

                    // Same height as the header, so content starts just below it and scrolls up
                    // underneath.
                    item(key = "header") { Spacer(Modifier.height(with(density) { headerHeight.toDp() })) }
                    section("divider") { FeedDivider() }
                    if (feedState.refreshError) {
                        section("refreshError") { FeedError(language, articles::refresh, Modifier.testTag("categories.articles.refreshError")) }
                    }
                    section("primary") {
                        FeedLoadingSection(feedState.isLoading, isActive, { ArticleSkeleton(isActive) }) {
                            if (!feedState.error && loadedArticles.isNotEmpty()) {
                                Column {
                                    FeedArticleCard(loadedArticles.first(), feedState.catalog, language) { article, metadata ->
                                        scope.launch {
                                            // Stops a running fling before handing the article to
                                            // the caller.
                                            listState.stopScroll()
                                            onOpenArticle(article, metadata)
                                        }
                                    }
                                    // A divider follows the first card only when more cards come
                                    // after it.
                                    if (loadedArticles.size > 1) {
                                        Spacer(Modifier.height(16.dp))
                                        FeedDivider()
                                    }
                                }
                            } else {
                                // Loading and error states, as well as an empty first page, show
                                // here in place of the first card.
                                FeedContentState(
                                    language,
                                    feedState.error,
                                    articles::refresh,
                                    Modifier.padding(top = FeedContentStateHeaderOffset - FeedDividerHeight - 16.dp),
                                )
                            }
                        }
                    }
                    if (!feedState.isLoading && !feedState.error) {
                        loadedArticles.drop(1).forEachIndexed { index, article ->
                            section(article.id) {
                                Column {
                                    FeedArticleCard(article, feedState.catalog, language) { opened, metadata ->
                                        scope.launch {
                                            listState.stopScroll()
                                            onOpenArticle(opened, metadata)
                                        }
                                    }
                                    // Skips the divider on the last card: with 5 articles, drop(1)
                                    // gives indices 0 to 3, and index 3 equals size minus 2.
                                    if (index < loadedArticles.size - 2) {
                                        Spacer(Modifier.height(16.dp))
                                        FeedDivider()
                                    }
                                }
                            }
                        }
                    }
                    // Both states use the key "more", matching the single "more" entry in
                    // itemKeys.
                    if (feedState.isLoadingMore) {
                        section("more") { ArticleSkeleton(isActive, 1, 2, modifier = Modifier.testTag("categories.articles.pagination.loading")) }
                    } else if (feedState.loadMoreError) {
                        section("more") { FeedError(language, articles::loadMore, Modifier.testTag("categories.articles.pagination.error")) }
                    }
                    // The added 40dp is the same amount subtracted when tailPadding was computed.
                    item(key = "tail") { Spacer(Modifier.height(with(density) { tailPadding.toDp() } + 40.dp)) }
                }
            }
        }
        FeedBackdrop(
            layer,
            Modifier
                .fillMaxWidth()
                .padding(top = 56.dp)
                .height(28.dp),
            offset(),
        )
        // The offset is capped at headerHeight, so the header never sees values past full
        // collapse.
        CategoryDetailsHeader(
            category,
            language,
            offset().coerceAtMost(headerHeight),
            actions,
            policyMismatchMessage,
            updateAlert,
            categoriesState.followedCategories,
            { kind -> updateSubscription(kind) },
            { replaced -> updateSubscription(CategoryDetailsActionKind.REPLACE, replaced) },
            onBack,
            { height ->
                headerHeight = height
                // Reporting a height is what first lets the list compose.
                headerMeasured = true
            },
            {
                if (isActive && !categoriesState.isSaving && headerMeasured) {
                    // Scrolls until the header is fully collapsed.
                    settle(headerHeight)
                }
            },
            isActive = isActive,
        )
        // Scroll indicator, drawn only while the list is scrolling.
        Canvas(Modifier.fillMaxSize()) {
            // Drawn only while scrolling and active.
            if (listState.isScrollInProgress && isActive) {
                // The track starts below the still-visible part of the header.
                val top = 56.dp.toPx() + headerVisible
                val track = (size.height - top - 4.dp.toPx()).coerceAtLeast(0f)
                val visible = listState.layoutInfo.visibleItemsInfo.filter { it.key != "header" && it.key != "tail" }
                // With no real items visible the average is NaN, and 1.0 is used instead.
                val averageSize = visible.map { it.size }.average().takeIf { it.isFinite() } ?: 1.0
                // Measured content when every item is known, otherwise item count times the
                // average. Never less than the canvas height.
                val contentHeight = (
                    headerHeight + (measuredContent ?: (itemKeys.size * averageSize).toInt()) + tailPadding +
                        40.dp.toPx()
                    ).coerceAtLeast(size.height)
                // Past the header, the items before the current one are estimated at the average
                // size.
                val scrolled = if (listState.firstVisibleItemIndex == 0) {
                    listState.firstVisibleItemScrollOffset.toFloat()
                } else {
                    listState.firstVisibleItemScrollOffset +
                        (headerHeight + averageSize.toFloat() * (listState.firstVisibleItemIndex - 1))
                }
                // Thumb size follows viewport over content, at least 24dp but never longer than
                // the track. For example, a 1600px viewport, 1500px track and 4800px content give
                // 500px.
                val thumb = (viewportHeight * track / contentHeight)
                    .coerceIn(24.dp.toPx().coerceAtMost(track), track)
                // Progress is clamped to 0..1, and the divisor to at least 1, so short content
                // keeps the thumb at the top.
                val progress = (scrolled / (contentHeight - viewportHeight).coerceAtLeast(1f)).coerceIn(0f, 1f)
                drawRoundRect(
                    color = Color.Black.copy(alpha = 0.35f),
                    topLeft = Offset(size.width - 4.dp.toPx(), top + (track - thumb) * progress),
                    size = Size(2.dp.toPx(), thumb),
                    cornerRadius = CornerRadius(1.dp.toPx()),
                )
            }
        }
    }
}

// Scroll distance of the list, counting the whole header once it has scrolled out of view; the
// same measure as offset() inside CategoryDetailsScreen, for the gesture and settle collectors.
internal fun offset(list: LazyListState, headerHeight: MutableFloatState): Float =
    if (list.firstVisibleItemIndex == 0) {
        list.firstVisibleItemScrollOffset.toFloat()
    } else {
        // Reads the height through the state holder, so snapshot readers such as snapshotFlow
        // track it.
        headerHeight.floatValue + 1f + list.firstVisibleItemScrollOffset
    }

// Only one settle runs at a time, and a new target replaces the old one; the same as settle()
// inside CategoryDetailsScreen.
internal fun settle(scope: CoroutineScope, settling: MutableState<Job?>, reduced: Boolean, list: LazyListState, headerHeight: MutableFloatState, target: Float) {
    // The previous job is cancelled before the new one starts, so only the latest target drives
    // the list.
    settling.value?.cancel()
    settling.value = scope.launch {
        if (reduced) {
            list.scrollToItem(0, target.toInt())
        } else {
            list.animateScrollBy(target - offset(list, headerHeight), tween(300))
        }
    }
}
