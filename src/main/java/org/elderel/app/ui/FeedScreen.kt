package org.elderel.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.elderel.app.feed.FeedPage
import org.elderel.app.feed.FeedUiState
import org.elderel.app.feed.HeaderScrollPolicy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clipToBounds
import org.elderel.app.data.Article
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import org.elderel.app.data.Author
import org.elderel.app.data.ALL_AUTHORS_ID
import android.view.HapticFeedbackConstants
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.rememberScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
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
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.Velocity
import kotlin.math.max
import kotlinx.coroutines.flow.distinctUntilChanged
import org.elderel.app.data.FeedLanguage
import org.elderel.app.feed.ArticleMetadata
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextMeasurer
import kotlinx.coroutines.flow.map
import kotlin.coroutines.Continuation
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Reads the header offset in pixels; settleTo uses it as the start value of a spring animation, so
 * an interrupted settle continues from where the offset currently is.
 */
private fun readHeaderOffset(state: MutableFloatState): Float {
    return state.floatValue
}

/**
 * Reads the refresh pull in pixels; isAtArticleStart requires it to be exactly zero.
 */
private fun readRefreshPull(state: MutableFloatState): Float {
    return state.floatValue
}

/**
 * Returns the most recently stored settle job, or null if no animated settle has run yet; a stored
 * job can already be finished or cancelled.
 */
internal fun readSettleJob(state: MutableState<Job?>): Job? {
    return state.value
}

/**
 * Returns the list state published by the current page, or null until a page has composed.
 */
internal fun readListState(state: MutableState<LazyListState?>): LazyListState? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes a boolean snapshot state, which makes composition and snapshotFlow readers of it see the
 * new value.
 */
internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState(state: MutableIntState): Int {
    return state.intValue
}

/**
 * A missing list counts as at the top, so header and refresh logic behave as if the list had not
 * moved before any page composes. Only an offset of exactly 0 counts here; feedPageContent and
 * isAtArticleStart also accept 1px.
 */
internal fun listAtTop(state: MutableState<LazyListState?>): Boolean {
    val listState = readListState(state) ?: return true
    return listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
}

/**
 * Decides whether the current list is resting at its very start: it must exist, show item 0 at an
 * offset of 0 or 1px, and have no scroll, touch, refresh pull or header settle in progress. Unlike
 * listAtTop, a null list gives false. The pending-update effect calls it before and after its
 * check, so an automatic update needs the list to be at rest at both moments.
 */
private fun isAtArticleStart(
    listState: MutableState<LazyListState?>,
    isTouching: MutableState<Boolean>,
    refreshPull: MutableFloatState,
    settleJob: MutableState<Job?>,
): Boolean {
    val list = readListState(listState)
    if (list == null || list.firstVisibleItemIndex != 0 || list.firstVisibleItemScrollOffset > 1) return false
    // The list is not at its start while scrolling, while a touch is down, or while the refresh
    // pull is away from zero.
    if (list.isScrollInProgress || readFlag(isTouching) || readRefreshPull(refreshPull) != 0f) return false
    // Only an active settle job blocks; a finished or cancelled job left in the holder does not
    // count.
    val job = readSettleJob(settleJob)
    if (job != null && job.isActive) return false
    return true
}

/**
 * The policy takes the value first, and the state then copies policy.offsetPx rather than the
 * requested value, so the state and the policy never disagree on the offset.
 */
private fun applyHeaderOffset(policy: HeaderScrollPolicy, headerOffset: MutableFloatState, value: Float) {
    policy.setOffset(value)
    storeFloatState(headerOffset, policy.offsetPx)
}

/**
 * Moves the header offset to target and suspends until it gets there. With instant set, the offset
 * jumps in one write; otherwise a spring animation runs in a job that is stored in settleJob so
 * isAtArticleStart can see it and the next call can cancel it. The callers in this file pass
 * reducedMotion as instant.
 */
internal suspend fun settleTo(
    instant: Boolean,
    scope: CoroutineScope,
    settleJob: MutableState<Job?>,
    policy: HeaderScrollPolicy,
    headerOffset: MutableFloatState,
    target: Float,
) {
    // Cancels any settle still running, so two animations never write the offset at once;
    // cancelling a job that is already complete has no effect.
    readSettleJob(settleJob)?.cancel()
    // In the instant case the old, now cancelled, job stays in the holder, which isAtArticleStart
    // treats as idle.
    if (instant) {
        applyHeaderOffset(policy, headerOffset, target)
        return
    }
    // The job is launched in the given scope and not as a child of the caller, so cancelling the
    // caller, for example a restarted LaunchedEffect, stops only its join and not the animation.
    val job = scope.launch {
        // The spring starts from the current offset; a damping ratio of 0.9 means a slight
        // overshoot at most, and every frame goes through the policy.
        animate(readHeaderOffset(headerOffset), target, animationSpec = spring(dampingRatio = 0.9f, stiffness = 400f)) { value, _ ->
            applyHeaderOffset(policy, headerOffset, value)
        }
        // This runs only if the spring finishes normally, so it puts down the exact target; a
        // cancelled settle throws before this line and leaves the offset wherever the last frame
        // put it.
        applyHeaderOffset(policy, headerOffset, target)
    }
    // Stored before joining so the job can be seen, and cancelled by a newer settleTo, while this
    // call is waiting.
    storeJob(settleJob, job)
    job.join()
}

private fun readString(state: MutableState<String>): String {
    return state.value
}

/**
 * Renders one feed page as a LazyColumn; during a transition both the entering and the leaving
 * page run it. A page counts as current when its key equals currentPage's key. The current page
 * publishes its list state, shows the live loading, error and new-article values, accepts user
 * scrolling and is drawn through the shared layer. A leaving page keeps its own articles and the
 * new-article count and lower-bound flag it last recorded, so its content does not change while it
 * slides out.
 */
@Composable
internal fun AnimatedContentScope.feedPageContent(
    currentPage: FeedPage,
    uiState: FeedUiState,
    density: Density,
    isActive: Boolean,
    isDragging: Boolean,
    headerHeight: Dp,
    layout: FeedHeaderLayout,
    bottomInset: Dp,
    layer: GraphicsLayer,
    scope: CoroutineScope,
    applyUpdates: State<() -> Boolean>,
    refresh: () -> Unit,
    retry: () -> Unit,
    onArticleClick: (Article, ArticleMetadata) -> Unit,
    loadMore: () -> Unit,
    activeList: MutableState<LazyListState?>,
    settleJob: MutableState<Job?>,
    refreshPull: MutableFloatState,
    displayedPage: FeedPage,
) {
    // Each page content composition remembers its own list state, so the entering and leaving
    // pages scroll independently.
    val listState = rememberLazyListState()
    val isCurrentPage = displayedPage.key == currentPage.key
    // Publishing happens after a successful composition, so activeList points at this page's list
    // only once it exists.
    SideEffect {
        publishListState(isCurrentPage, listState, activeList)
    }
    // For the current page the skeleton follows uiState.isLoading; a leaving page shows it only if
    // it had no articles to show.
    val showEmpty = if (isCurrentPage) uiState.isLoading else displayedPage.articles.isEmpty()
    // These two states hold the count and flag last seen while this page was current, so a leaving
    // page keeps showing the same new-articles row.
    val newCountState = remember { mutableIntStateOf(0) }
    val newCountLowerState = remember { mutableStateOf(false) }
    val newCount = if (isCurrentPage) uiState.newArticleCount else readIntState(newCountState)
    val newCountIsLowerBound = if (isCurrentPage) uiState.newArticleCountIsLowerBound else readFlag(newCountLowerState)
    // The 48sp text height is converted with the density's font scale, so the row grows with the
    // user's text size; the same value is passed as the button height.
    val textHeight = with(density) { 48.sp.toDp() }
    // Example: at font scale 1 the text height is 48dp and the row is 64dp; when the count is 0
    // the row target is 0dp.
    val baseHeight = if (newCount > 0) textHeight + 16.dp else 0.dp
    // An offset of up to 1px counts as top here, matching isAtArticleStart rather than listAtTop.
    val listAtTop = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 1
    // The row animates only when the user can see the top of the active, undragged list; otherwise
    // the height jumps in one step, and syncNewArticlesRow shifts the scroll offset so the jump is
    // not visible.
    val spec = if (newCount > 0 && listAtTop && isActive && !isDragging) tween<Dp>(250) else snap<Dp>()
    val animatedHeight = animateDpAsState(baseHeight, spec, label = "new publications row")
    val rowHeightDp = animatedHeight.value.value
    // Starts at the current animated height so the first sync finds no difference; because it is
    // saveable, a recreated screen compares against the last height that was applied.
    val rowHeightState = rememberSaveable { mutableFloatStateOf(rowHeightDp) }
    // Runs after every composition, which includes each animation frame of the row height, so the
    // scroll compensation follows the height frame by frame.
    SideEffect {
        syncNewArticlesRow(isCurrentPage, newCount, newCountIsLowerBound, animatedHeight.value, listAtTop, listState, density, newCountState, newCountLowerState, rowHeightState)
    }
    val scrollEnabled = isCurrentPage && isActive
    // The top padding places the first item below the overlaid header. Example for the bottom: a
    // compensation of -50dp would give -10dp, which is clamped to 0, leaving only bottomInset.
    val values = PaddingValues(start = 16.dp, top = headerHeight + 16.dp, end = 16.dp, bottom = (40.dp + layout.bottomCompensation).coerceAtLeast(0.dp) + bottomInset)
    val vertical = Arrangement.spacedBy(16.dp)
    // A leaving page is hidden from accessibility, so services only see the current page's
    // articles.
    val modifier = Modifier
        .fillMaxSize()
        .testTag("feed.articles")
        .then(if (!isCurrentPage) Modifier.semantics(mergeDescendants = false) { hideFromAccessibility() } else Modifier)
        .drawWithContent {
            if (isCurrentPage) {
                // The current page is drawn through the shared layer
                layer.record {
                    // Recording the content and then drawing the layer shows it unchanged on
                    // screen, while the layer keeps a copy that FeedScreen also passes to
                    // FeedBackdrop.
                    this@drawWithContent.drawContent()
                }
                drawLayer(layer)
            } else {
                // A leaving page draws directly, so it never overwrites the shared layer's
                // recording of the current page.
                drawContent()
            }
        }
    // User scrolling is turned off on a leaving page and while the screen is inactive; the header
    // still forwards deltas to activeList, which only ever holds the current page's list.
    LazyColumn(modifier = modifier, state = listState, contentPadding = values, verticalArrangement = vertical, userScrollEnabled = scrollEnabled) {
        buildFeedList(isCurrentPage, uiState, displayedPage, animatedHeight.value, newCount, newCountIsLowerBound, textHeight, scope, listState, applyUpdates, settleJob, refreshPull, refresh, showEmpty, isActive, retry, onArticleClick, loadMore)
    }
}

// Builds the feed's lazy list items, the divider and header, and the scroll handling
// that keeps the list in place when the new-articles row height changes.

// Stores the list state in its holder only while [isCurrentPage] is set.
private fun publishListState(
    isCurrentPage: Boolean,
    scrollState: LazyListState,
    listStateHolder: MutableState<LazyListState?>,
) {
    // A leaving page never clears the holder, so it keeps the previous list until the new page
    // composes and replaces it.
    if (isCurrentPage) {
        listStateHolder.value = scrollState
    }
}

// Records the new-article count and whether it is a lower bound; when the new-articles row height
// changes while the first item is visible and the list is not at its top, shifts the scroll offset
// by the height difference so the visible content stays where it was.
private fun syncNewArticlesRow(
    isCurrentPage: Boolean,
    newArticleCount: Int,
    newArticleCountIsLowerBound: Boolean,
    rowHeight: Dp,
    listAtTop: Boolean,
    scrollState: LazyListState,
    density: Density,
    newArticleCountState: MutableIntState,
    lowerBoundState: MutableState<Boolean>,
    rowHeightState: MutableFloatState,
) {
    // While this is not the current page, the last recorded values stay in place.
    if (isCurrentPage) {
        // The count and flag are copied into the page's own states on every sync while it is
        // current, so they are ready the moment the page starts leaving.
        newArticleCountState.intValue = newArticleCount
        lowerBoundState.value = newArticleCountIsLowerBound
    }
    // The stored height is updated even when no shift is applied, so a change made while the list
    // is at its top is never corrected afterwards.
    if (rowHeightState.floatValue != rowHeight.value) {
        // Index 0 is the header item. The shift is skipped while the list is at its top, so there
        // the row's change is shown rather than compensated.
        if (!listAtTop && scrollState.firstVisibleItemIndex == 0) {
            // Example: the row grows from 40dp to 56dp at density 2, so the delta is 32px and
            // an offset of 10 becomes 42; a shrinking row gives a negative delta, and the
            // offset is clamped at 0.
            val deltaPx = with(density) { Dp(rowHeight.value - rowHeightState.floatValue).roundToPx() }
            // requestScrollToItem applies the new position at the list's next measurement instead
            // of running a scroll, so it can be called from this side effect without a coroutine.
            scrollState.requestScrollToItem(
                0,
                (scrollState.firstVisibleItemScrollOffset + deltaPx).coerceAtLeast(0),
            )
        }
        // Done whether or not a shift was applied, so each change in height is compensated at most
        // once.
        rowHeightState.floatValue = rowHeight.value
    }
}

/**
 * The first list item: the new-articles row, which holds the button only when the count is
 * positive, followed by the feed divider. It scrolls together with the articles underneath the
 * header overlay.
 */
@Composable
private fun feedHeaderItem(
    newArticlesRowHeight: Dp,
    newArticleCount: Int,
    newArticleCountIsLowerBound: Boolean,
    state: FeedUiState,
    newArticlesButtonHeight: Dp,
    scope: CoroutineScope,
    listState: LazyListState,
    applyUpdates: State<() -> Boolean>,
    settlementJob: MutableState<Job?>,
    refreshPull: MutableFloatState,
) {
    Column {
        // The box keeps the new-articles row height whether or not the button is shown, and clips
        // the button when the box is shorter.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(newArticlesRowHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopCenter,
        ) {
            // With no new articles only the empty box, which by then animates or snaps to 0dp, and
            // the divider are left.
            if (newArticleCount > 0) {
                // The handler is reused while these keys are unchanged. The settlement job and
                // refresh pull are read only when clicked, so their current values apply.
                val onClick = remember(scope, listState, applyUpdates) {
                    newArticlesClickHandler(scope, listState, settlementJob, refreshPull, applyUpdates)
                }
                // The button is given the full 48sp text height even while the surrounding box is
                // shorter during the animation, so it is revealed or cut off rather than squeezed.
                FeedNewArticlesButton(
                    count = newArticleCount,
                    isLowerBound = newArticleCountIsLowerBound,
                    language = state.language,
                    height = newArticlesButtonHeight,
                    onClick = onClick,
                )
            }
        }
        // The divider is always present, so the header item never has zero height even when the
        // row is 0dp.
        FeedDivider()
    }
}

/**
 * Builds the button's action. Each click starts resetFeedAndApplyUpdates in the screen's scope and
 * passes it the state holders themselves, so the reset works with the settle job, refresh pull and
 * update callback current at the moment of the click.
 */
private fun newArticlesClickHandler(
    scope: CoroutineScope,
    listState: LazyListState,
    settlementJob: MutableState<Job?>,
    refreshPull: MutableFloatState,
    applyUpdates: State<() -> Boolean>,
): () -> Unit = {
    scope.launch {
        resetFeedAndApplyUpdates(
            list = listState,
            settlementJob = settlementJob,
            refreshPull = refreshPull,
            applyUpdates = applyUpdates,
        )
    }
}

// The first article with its divider; its skeleton while loading, or the empty or error state when
// there is no article.
@Composable
private fun buildPrimaryItems(
    isLoading: Boolean,
    isActive: Boolean,
    isCurrent: Boolean,
    state: FeedUiState,
    page: FeedPage,
    retry: () -> Unit,
    scope: CoroutineScope,
    listState: LazyListState,
    onOpenArticle: (Article, ArticleMetadata) -> Unit,
    settlementJob: MutableState<Job?>,
) {
    // isLoading here is the page's skeleton flag computed in feedPageContent, so a leaving page
    // with articles never falls back to its skeleton.
    FeedLoadingSection(isLoading, isActive, { ArticleSkeleton(isActive) }) {
        // An error only counts on the current page, so a leaving page keeps showing its articles
        // even if the new state carries an error.
        val isError = isCurrent && state.error
        if (!isError && page.articles.isNotEmpty()) {
            Column {
                // Opening an article starts a coroutine that hands the list state and settle job
                // to openArticleAfterScroll before onOpenArticle is reached.
                FeedArticleCard(page.articles.first(), state.catalog, state.language) { article, metadata ->
                    scope.launch { openArticleAfterScroll(listState, onOpenArticle, article, metadata, settlementJob) }
                }
                // The spacer and divider are added only when more articles follow, so a page with
                // a single article ends without a trailing divider.
                if (page.articles.size > 1) {
                    Spacer(Modifier.height(16.dp))
                    FeedDivider()
                }
            }
        } else {
            // The same view covers both the empty case and the error case; the top padding
            // subtracts the divider height and the 16dp item spacing that already come before this
            // item.
            FeedContentState(
                state.language,
                isError,
                retry,
                Modifier.padding(top = FeedContentStateHeaderOffset - FeedDividerHeight - 16.dp),
            )
        }
    }
}

/**
 * Declares the list items in a fixed order: the header item, an optional refresh error, the
 * primary item, the remaining articles, and then either a loading-more skeleton or a load-more
 * error. The fixed keys let the LazyColumn keep each section's identity when the sections around
 * it appear or disappear. Refresh and pagination items appear only on the current page.
 */
private fun LazyListScope.buildFeedList(
    isCurrentPage: Boolean,
    state: FeedUiState,
    page: FeedPage,
    newArticlesRowHeight: Dp,
    newArticleCount: Int,
    newArticleCountIsLowerBound: Boolean,
    newArticlesButtonHeight: Dp,
    scope: CoroutineScope,
    listState: LazyListState,
    applyUpdates: State<() -> Boolean>,
    settlementJob: MutableState<Job?>,
    refreshPull: MutableFloatState,
    refresh: () -> Unit,
    showSkeletons: Boolean,
    isActive: Boolean,
    retry: () -> Unit,
    onOpenArticle: (Article, ArticleMetadata) -> Unit,
    loadMore: () -> Unit,
) {
    // This must stay the first item, because syncNewArticlesRow treats index 0 as the header.
    item(key = "divider") {
        feedHeaderItem(
            newArticlesRowHeight = newArticlesRowHeight,
            newArticleCount = newArticleCount,
            newArticleCountIsLowerBound = newArticleCountIsLowerBound,
            state = state,
            newArticlesButtonHeight = newArticlesButtonHeight,
            scope = scope,
            listState = listState,
            applyUpdates = applyUpdates,
            settlementJob = settlementJob,
            refreshPull = refreshPull,
        )
    }

    // The refresh error sits between the header and the first article, and only the current page
    // shows it.
    if (isCurrentPage && state.refreshError) {
        item(key = "refreshError") {
            FeedError(
                language = state.language,
                retry = refresh,
                modifier = Modifier.testTag("feed.refreshError"),
            )
        }
    }
    // The first article always lives in this one keyed item, whether it shows the article, a
    // skeleton, the empty state or the error state.
    item(key = "primary") {
        buildPrimaryItems(
            showSkeletons,
            isActive,
            isCurrentPage,
            state,
            page,
            retry,
            scope,
            listState,
            onOpenArticle,
            settlementJob,
        )
    }

    // Articles after the first, keyed by id; ids must be unique within a page because LazyColumn
    // does not accept duplicate keys.
    val otherItems = page.articles.drop(1)
    // feedItemsIndexedContent receives the whole remaining list and the page, and the function it
    // returns is then called with the index, so the item is looked up by position in otherItems.
    itemsIndexed(
        otherItems,
        key = { _, article -> article.id },
    ) { index, article ->
        feedItemsIndexedContent(
            otherItems,
            state,
            scope,
            listState,
            onOpenArticle,
            page,
            settlementJob,
        )(index)
    }

    // Loading more takes priority over a load-more error, so at most one of these trailing items
    // is shown.
    if (isCurrentPage && state.isLoadingMore) {
        item(key = "more") {
            ArticleSkeleton(
                isActive,
                1,
                2,
                modifier = Modifier.testTag("feed.pagination.loading"),
            )
        }
    } else if (isCurrentPage && state.loadMoreError) {
        item(key = "moreError") {
            FeedError(
                language = state.language,
                retry = loadMore,
                modifier = Modifier.testTag("feed.pagination.error"),
            )
        }
    }
}

/**
 * Draws a circular author avatar. For the all-authors entry, particles are drawn over a gradient
 * disc while the header is expanded and over no background otherwise; any other author gets a grey
 * or blue filled circle with a portrait. A selected avatar can also get a white inner ring and a
 * blue outer ring drawn just outside its bounds.
 */
@Composable
private fun AuthorAvatar(
    author: Author,
    particles: AllAuthorsParticleState,
    size: Dp,
    selected: Boolean,
    isExpanded: Boolean,
    showsSelectionOutline: Boolean = true,
) {
    val isAllAuthorsAvatar = author.id == ALL_AUTHORS_ID
    // Blue marks the selected author; every other author gets a light grey fill.
    val fill = if (selected) FeedBlue else Color(0xFFE0E0E0)
    Box(
        modifier = Modifier
            .size(size)
            .then(
                when {
                    isAllAuthorsAvatar && isExpanded -> Modifier.drawBehind {
                        // Diagonal gradient from transparent (bottom left) to the fill colour (top right).
                        drawCircle(
                            brush = Brush.linearGradient(
                                colors = listOf(fill.copy(alpha = 0f), fill),
                                start = Offset(this.size.width * 0.1464466f, this.size.height * 0.8535534f),
                                end = Offset(this.size.width * 0.8535534f, this.size.height * 0.1464466f),
                            ),
                        )
                    }
                    // When not expanded, the all-authors avatar draws no disc, only its particles.
                    isAllAuthorsAvatar -> Modifier
                    else -> Modifier.background(fill, CircleShape)
                }
            )
            .then(
                if (selected && showsSelectionOutline) {
                    Modifier.drawBehind {
                        // Ring widths scale with the avatar relative to a 48dp base size.
                        val scale = this.size.minDimension / 48.dp.toPx()
                        val avatarRadius = this.size.minDimension / 2f
                        val outerWidth = 1.5f.dp.toPx() * scale
                        val innerWidth = 2.dp.toPx() * scale
                        // The blue ring is centred beyond the white ring, so its inner edge meets
                        // the white ring's outer edge; both lie outside the avatar circle, which
                        // drawBehind does not clip.
                        drawCircle(
                            color = Color(0xFF2D62FF),
                            radius = avatarRadius + innerWidth + outerWidth / 2f,
                            style = Stroke(width = outerWidth),
                        )
                        drawCircle(
                            color = Color.White,
                            radius = avatarRadius + innerWidth / 2f,
                            style = Stroke(width = innerWidth),
                        )
                    }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The all-authors entry shows particles in place of a portrait; for any other author the
        // image comes from imageAsset.
        if (isAllAuthorsAvatar) {
            AllAuthorsParticles(
                state = particles,
                size = size,
            )
        } else {
            AuthorPortrait(
                imageAsset = author.imageAsset,
                size = size,
            )
        }
    }
}

/**
 * Builds the 14sp semibold label style and a text measurer, then hands both to the
 * BoxWithConstraints overload of CategoryRow, which needs the available width to lay out the
 * tiles.
 */
@Composable
private fun CategoryRow(
    state: FeedUiState,
    layout: FeedHeaderLayout,
    isActive: Boolean,
    select: (String) -> Unit
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    val textStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        CategoryRow(state, layout, measurer, textStyle, density, isActive, select)
    }
}

/**
 * The top-level feed screen. It creates the state that the scroll connection, the pointer
 * handlers, the effects and the page content all share. The article pages are drawn first, then
 * the backdrop, the header column and the refresh indicator, so each later child sits above the
 * list and receives touches in its own area first.
 */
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
    // The header collapse offset in pixels: 0 means fully expanded and policy.rangePx fully
    // collapsed. It is saved across recreation.
    val headerPx = rememberSaveable { mutableFloatStateOf(0f) }
    // The policy is rebuilt when the density changes and starts from the saved offset, so the
    // policy and the state begin in agreement.
    val policy = remember(density.density) {
        HeaderScrollPolicy(density.density).apply { setOffset(headerPx.floatValue) }
    }
    // The pull-to-refresh distance in pixels; it is not saved, so a recreated screen starts with
    // no pull.
    val refreshPullPx = remember { mutableFloatStateOf(0f) }
    val settlementJob = remember { mutableStateOf<Job?>(null) }
    val activeList = remember { mutableStateOf<LazyListState?>(null) }
    // True from a press until its release or exit; isAtArticleStart reads it so that no update is
    // applied while a finger is down.
    val isTouching = remember { mutableStateOf(false) }
    // Last header endpoint reached: 0 = expanded, 1 = collapsed.
    val lastCollapseProgressBucket = remember {
        // Seeded from the saved offset so that recreating the screen while collapsed does not fire
        // a haptic tick when the haptic effect keyed on headerPx first runs.
        mutableIntStateOf(if (headerPx.floatValue == policy.rangePx) 1 else 0)
    }
    // These updated-state holders let the long-lived connection and the effects always call the
    // latest callbacks and read the latest state without being restarted.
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
    // Example: an offset of 60px with a range of 120px gives 0.5; the clamp keeps any value
    // outside the range at 0 or 1.
    val collapse = (headerPx.floatValue / policy.rangePx).coerceIn(0f, 1f)
    val categoryHeading = if (isRussian) "Избранные категории" else "Favorite categories"
    val headingStyle = TextStyle(
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = FontFamily.SansSerif,
        lineHeight = 21.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    // The screen width minus the 32dp horizontal padding, at least 1dp, is the wrap width for
    // measuring the heading, so a heading that wraps onto two lines reserves two lines of height.
    val screenWidth = (LocalConfiguration.current.screenWidthDp.dp - 32.dp).coerceAtLeast(1.dp)
    val textMeasurer = rememberTextMeasurer()
    val headingHeight = with(density) {
        textMeasurer.measure(
            categoryHeading,
            headingStyle,
            constraints = Constraints(maxWidth = screenWidth.roundToPx()),
        ).size.height.toDp()
    }
    // All header sizes, opacities and progress values come from this layout, derived from the
    // collapse fraction, the measured heading height, the category count and reduced motion.
    val headerLayout = feedHeaderLayout(
        collapse,
        headingHeight,
        state.catalog.categories.size,
        reducedMotion,
    )
    // The images for the all-authors particles come from every author except the all-authors entry
    // whose tier the subscription allows, skipping authors without an image. The list is
    // recomputed only when the authors or the subscription change.
    val authorImageAssets = remember(
        state.catalog.authors,
        state.subscription,
    ) {
        state.catalog.authors
            .filter {
                it.id != ALL_AUTHORS_ID && state.subscription.allows(it.requiredTier)
            }
            .mapNotNull(Author::imageAsset)
    }
    val authorScrollState = rememberScrollState()
    val allAuthorsSelected = state.selectedAuthor == ALL_AUTHORS_ID
    // Here the header counts as expanded until the inline avatar has fully replaced the author
    // row.
    val headerIsExpanded = headerLayout.inlineProgress < 1f
    // The first flag needs the screen to be active, all authors selected, the header not fully
    // inline and the author row scrolled by less than 64dp; the second needs the screen to be
    // active and either the header expanded or all authors selected.
    val allAuthorsParticleState = rememberAllAuthorsParticleState(
        authorImageAssets,
        isActive &&
            allAuthorsSelected &&
            headerIsExpanded &&
            authorScrollState.value < with(density) { 64.dp.roundToPx() },
        isActive && (headerIsExpanded || allAuthorsSelected),
    )
    val statusTopPadding = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // The header is laid out below the status bar, so its total height includes the status bar
    // inset; the list padding and the backdrop both use this height.
    val headerHeight = statusTopPadding + headerLayout.totalHeight
    // Runs again on every offset change. A tick fires only when the offset lands exactly on 0 or
    // rangePx and that endpoint differs from the last one reached, so collapsing fully ticks once,
    // expanding fully ticks once, and stopping in between stays silent.
    LaunchedEffect(headerPx.floatValue) {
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
    // Keyed on whether the header is fully expanded, so the callback fires when that changes and
    // again when the screen becomes active; a change while inactive is reported only once the
    // screen is active again.
    LaunchedEffect(headerPx.floatValue == 0f, isActive) {
        if (isActive) {
            headerCallback.value(headerPx.floatValue == 0f)
        }
    }
    // Runs a pending update check while the feed is idle. The position is sampled before the
    // suspending check and again after it, so an automatic update is applied only if the list
    // rested at its start throughout. The request is completed only when the check returns true
    // and the request is still the pending one.
    LaunchedEffect(
        state.pendingUpdateCheck,
        isActive,
        state.isLoading,
        state.isRefreshing,
        activeList.value,
    ) {
        // Without a pending request there is nothing to do; a new request restarts the effect
        // because it is a key.
        val request = state.pendingUpdateCheck ?: return@LaunchedEffect
        // Any of these conditions postpones the check; most of them are keys, so the effect runs
        // again once they change.
        if (!isActive || state.isLoading || state.isRefreshing || state.error || activeList.value == null) {
            return@LaunchedEffect
        }
        val startedAtArticleStart = isAtArticleStart(activeList, isTouching, refreshPullPx, settlementJob)
        // This call suspends, and the state can change meanwhile, so the request and the list
        // position are checked again afterwards.
        val synchronized = pendingUpdateChecker.value()
        // If the check returned false, or a newer request replaced this one, nothing is applied or
        // completed for this request.
        if (synchronized && currentState.value.pendingUpdateCheck == request) {
            if (
                request.allowsAutomaticUpdate &&
                startedAtArticleStart &&
                isAtArticleStart(activeList, isTouching, refreshPullPx, settlementJob)
            ) {
                updateApplier.value()
            }
            // The request is completed whether or not an automatic update was applied.
            updateCompleter.value(request.id)
        }
    }
    val previousPageKey = rememberSaveable { mutableStateOf<String?>(null) }
    // On every page change the refresh pull is cleared. The header expands to 0 only when moving
    // from a known, different page to one that sets expandHeader. The very first page has no
    // previous key and never expands the header; because the key is saveable, a recreated screen
    // still compares with the last page.
    LaunchedEffect(state.page?.key) {
        val targetPage = state.page ?: return@LaunchedEffect
        refreshPullPx.floatValue = 0f
        val previousKey = previousPageKey.value
        if (previousKey != null && previousKey != targetPage.key && targetPage.expandHeader) {
            // Suspends until the header has settled; if the page changes again, this effect is
            // cancelled but the animation job is not, and the next settleTo cancels it.
            settleTo(reducedMotion, scope, settlementJob, policy, headerPx, 0f)
        }
        previousPageKey.value = targetPage.key
    }
    // Any change to the list or to a load flag restarts this effect, so a list that is still near
    // its end after a page arrives asks for more again once the new state allows it.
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
        // Captures the list that exists when the effect starts; a different list restarts the
        // effect because activeList.value is a key.
        val initialList = activeList.value ?: return@LaunchedEffect
        if (!isActive) return@LaunchedEffect
        // Near the end when the estimated remaining content is within 1.5 viewports.
        snapshotFlow {
            val layoutInfo = initialList.layoutInfo
            val last = layoutInfo.visibleItemsInfo.lastOrNull()
            if (last != null && layoutInfo.totalItemsCount != 0) {
                // Example: with 10 items, the last visible at index 5 with offset 900px and size
                // 200px, an average size of 200px and a viewport from 0 to 1000px, the estimate is
                // 4·200 + 900 + 200 − 1000 = 900px, which is within 1500px, so more articles are
                // requested.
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
    // Remembered per policy; every other value is read through a state holder, so the same
    // connection stays correct across recompositions.
    val connection = remember(policy) {
        object : NestedScrollConnection {
            /**
             * Sees each drag delta before the list does. Only user input takes part; any other
             * source passes through untouched.
             */
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput) return Offset.Zero
                // Upward movement first takes back any pending refresh pull.
                if (available.y < 0f && refreshPullPx.floatValue > 0f) {
                    // Example: with a pull of 30px and an upward delta of 50px, max(−50, −30) =
                    // −30 is consumed, the pull returns to 0, and the other 20px go on to the
                    // list.
                    val applied = max(available.y, -refreshPullPx.floatValue)
                    refreshPullPx.floatValue += applied
                    return Offset(0f, applied)
                }
                // Otherwise the policy decides how much of the delta collapses or expands the
                // header, given whether the list is at its top, and the state copies the policy's
                // new offset.
                val consumed = policy.consumeScroll(available.y, listAtTop(activeList))
                headerPx.floatValue = policy.offsetPx
                return Offset(0f, consumed)
            }

            /**
             * Sees what the list left of a user drag. Only a downward remainder turns into refresh
             * pull, and only while the list is at its top, the header is fully expanded, the
             * policy allows expanding and no refresh is running.
             */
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
                    // Half of the finger distance is added, up to 110dp in pixels; example at
                    // density 3: a 40px remainder adds 20px, and the pull stops at 330px. The
                    // whole remainder is reported as consumed.
                    refreshPullPx.floatValue =
                        (refreshPullPx.floatValue + available.y * 0.5f).coerceAtMost(density.density * 110f)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }

            /**
             * Runs when the finger lifts. A pull of at least 64dp starts a refresh, for example
             * 128px at density 2; any pull is then cleared, and after that the policy may settle
             * the header.
             */
            override suspend fun onPreFling(available: Velocity): Velocity {
                if (refreshPullPx.floatValue > 0f) {
                    if (refreshPullPx.floatValue >= 64f * density.density) currentRefresh.value()
                    refreshPullPx.floatValue = 0f
                }
                // When endGesture returns null no settle is needed, and the whole fling velocity
                // goes on to the list.
                val settlement = policy.endGesture(available.y) ?: return Velocity.Zero
                // The fling waits here until the header has settled, because settleTo joins its
                // animation job.
                settleTo(
                    reducedMotion,
                    scope,
                    settlementJob,
                    policy,
                    headerPx,
                    settlement.targetOffsetPx,
                )
                // A settlement that consumes the fling keeps all of its velocity away from the
                // list.
                return if (settlement.consumeFling) Velocity(0f, available.y) else Velocity.Zero
            }
        }
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(FeedBackground)
            .testTag("feed.screen")
            .pointerInput(policy) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent(PointerEventPass.Initial)
                        when (event.type) {
                            PointerEventType.Press -> isTouching.value = true
                            PointerEventType.Release, PointerEventType.Exit -> isTouching.value = false
                        }
                    }
                }
            }
            .pointerInput(policy, FeedGestureHandler(scope, policy, isTouching, activeList, settlementJob))
            .nestedScroll(connection),
    ) {
        // Without a loaded page, an empty page for the current selection is shown, so
        // AnimatedContent always has a target.
        val page = state.page ?: FeedPage(
            state.selectedAuthor,
            state.selectedCategory,
            emptyList(),
            language = state.language,
            subscription = state.subscription,
        )
        // Pages are matched by key, so a new state for the same page updates that page in place,
        // and only a change of key runs the transition.
        AnimatedContent(
            targetState = page,
            transitionSpec = {
                val direction = targetState.direction
                if (reducedMotion || direction == 0) {
                    // A direction of 0 or reduced motion swaps the pages at once without a slide.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    val spec = tween<IntOffset>(350, easing = CubicBezierEasing(0.38f, .7f, .125f, 1f))
                    // The new page enters from width·direction and the old one leaves towards the
                    // opposite side, so direction 1 slides in from the right and −1 from the left.
                    slideInHorizontally(spec) { width -> width * direction } togetherWith
                        slideOutHorizontally(spec) { width -> -width * direction }
                }
            },
            contentKey = FeedPage::key,
            label = "feed pages",
        ) { targetPage ->
            val isCurrentPage = targetPage.key == page.key
            // The latest page goes in as the current page and targetPage as the page to show, so
            // only the composition that matches the latest key acts as current, and only it
            // receives isActive.
            feedPageContent(
                page,
                state,
                density,
                isActive && isCurrentPage,
                isTouching.value,
                headerHeight,
                headerLayout,
                bottomContentInset,
                backdropLayer,
                scope,
                updateApplier,
                refresh,
                retry,
                onOpenArticle,
                loadMore,
                activeList,
                settlementJob,
                refreshPullPx,
                targetPage,
            )
        }
        // The backdrop receives the offset within the first visible item plus the header offset;
        // which item is first does not enter the sum.
        val activeScroll = (activeList.value?.firstVisibleItemScrollOffset ?: 0) + headerPx.floatValue
        // The backdrop reaches 28dp below the header.
        FeedBackdrop(backdropLayer, Modifier.fillMaxWidth().height(headerHeight + 28.dp), activeScroll)
        // The header sits above the list and would otherwise swallow drags, so scrollable sends
        // each negated delta to the active list with dispatchRawDelta and reports back, negated,
        // what the list consumed.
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
                    // Values within 0.001 of either end count as that end, so rounding near the
                    // limits still reports collapsed or expanded.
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
                // The inline avatar appears once inline progress starts, and only if the selected
                // author is in the catalog.
                if (
                    headerLayout.inlineProgress > 0f &&
                    state.catalog.authors.any { it.id == state.selectedAuthor }
                ) {
                    // The any() check above guarantees a match, which the non-null assertion on
                    // this value relies on.
                    val inlineAuthor = state.catalog.authors.firstOrNull { it.id == state.selectedAuthor }
                    // The slot widens from 0 to 40dp and fades in with progress; at 0.5 it is 20dp
                    // wide at half opacity. The unbounded wrap keeps the 32dp avatar full size
                    // while the slot is narrower.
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
                            // In the compact header the avatar is always drawn as selected, with
                            // no gradient disc and no selection rings.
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
                // The title's size and line height come from the header layout, so it shrinks as
                // the header collapses.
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
            // The author row shrinks with the layout, while its unbounded top-aligned wrap keeps
            // the avatars at full size so they are clipped or overlapped instead of squashed. It
            // fades out as inline progress rises and is hidden from accessibility as soon as
            // progress starts.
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
                // An author whose tier the subscription does not allow is still shown, with a lock
                // icon, but cannot be selected.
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
                        // The lock sits at the top-right corner and is raised by 8dp; its
                        // description names the required tier in the feed's language.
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
            // The same padding comes before the heading and after the category row.
            Spacer(Modifier.height(headerLayout.categoryPadding))
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(headerLayout.categoryHeadingHeight)
                    .padding(horizontal = 16.dp)
                    .wrapContentHeight(Alignment.Top, unbounded = true),
            ) {
                // Only the heading's opacity changes; the space it takes comes from
                // categoryHeadingHeight, and the unbounded wrap keeps the text from being squeezed
                // when that height shrinks.
                Text(
                    categoryHeading,
                    Modifier
                        .graphicsLayer { alpha = headerLayout.headingOpacity }
                        .testTag("feed.categoryHeading"),
                    style = headingStyle,
                )
            }
            // The category tiles use the same header layout, so their size follows the collapse.
            CategoryRow(state, headerLayout, isActive, selectCategory)
            Spacer(Modifier.height(headerLayout.categoryPadding))
        }
        // The indicator shows while refreshing or while a pull is in progress. During a pull it
        // fills towards the 64dp threshold that onPreFling uses; at density 2 a 64px pull shows
        // 0.5, and pulls beyond the threshold give values above 1.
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

// Category row content, the feed divider, and the state setters and readers used by the feed screen.

@Composable
private fun BoxWithConstraintsScope.CategoryRow(
    state: FeedUiState,
    layout: FeedHeaderLayout,
    measurer: TextMeasurer,
    style: TextStyle,
    density: Density,
    isActive: Boolean,
    select: (String) -> Unit,
) {
    // Lays out one category tile per category side by side, each as wide as its measured label
    // plus room for its artwork. The row spans at least the content width and can be scrolled
    // horizontally only once the header is fully inline.
    val contentWidth = maxWidth - 32.dp
    val scrollState = rememberScrollState(0)
    // Restarts whenever the header enters or leaves full expansion. The collector moves the row to
    // a quarter of its scroll range when it becomes fully inline and back to 0 otherwise; example:
    // a range of 400px scrolls to 100px.
    LaunchedEffect(layout.inlineProgress == 0f) {
        snapshotFlow(layout::inlineProgress)
            .map { it == 1f }
            .distinctUntilChanged()
            .collect { isInline ->
                if (isInline) {
                    scrollState.scrollTo(
                        (scrollState.maxValue * 0.25f).roundToInt(),
                    )
                } else {
                    scrollState.scrollTo(0)
                }
            }
    }
    // Tile width: widest text line plus room for the artwork, both scaled with the category text.
    val tileWidths = state.catalog.categories.map { category ->
        val artworkRatio = rememberArtworkAspectRatio(category.imageAsset, category.imageAspectRatio)
        // Labels wrap at 92dp times the text scale and use at most two lines, so the widest line
        // sets the tile width.
        val result = measurer.measure(
            text = category.compactName,
            style = style,
            maxLines = 2,
            constraints = Constraints(
                maxWidth = with(density) { (92.dp * layout.categoryTextScale).roundToPx() },
            ),
        )
        // The widest line is taken from line right minus line left, so alignment offsets are left
        // out; with no lines the result is null and counts as 0.
        val maxLineWidth = (0 until result.lineCount).maxOfOrNull { line ->
            result.getLineRight(line) - result.getLineLeft(line)
        }
        // Example at density 2 and scale 1: a widest line of 60.3px rounds up to 61px, which is
        // 30.5dp, and an artwork ratio of 1.5 adds 1.5·20 + 30 = 60dp, for a 90.5dp tile.
        with(density) { ceil(maxLineWidth ?: 0f).toInt().toDp() } +
            (readArtworkRatio(artworkRatio) * 20f + 30f).dp * layout.categoryTextScale
    }
    // Row scrolling is enabled only when the header is fully inline, matching the effect that
    // scrolls it.
    Layout(
        modifier = Modifier
            .height(layout.categoryGridHeight)
            .horizontalScroll(scrollState, enabled = layout.inlineProgress == 1f)
            .padding(horizontal = 16.dp),
        content = {
            state.catalog.categories.forEach { category ->
                FeedCategorySlot(
                    category,
                    state.selectedCategory == category.id,
                    state.subscription,
                    layout,
                    isActive,
                    select,
                )
            }
        },
        measurePolicy = remember(contentWidth, layout, tileWidths) {
            MeasurePolicy { measurables, constraints ->
                // Each tile gets its precomputed width; the row spans at least the content width.
                val placeables = measurables.mapIndexed { index, measurable ->
                    val tileWidth = tileWidths[index].roundToPx()
                    // The width is fixed on both ends, so each slot gets exactly its measured
                    // width whatever it asks for.
                    measurable.measure(constraints.copy(minWidth = tileWidth, maxWidth = tileWidth))
                }
                // Example: three tiles of 100px with a content width of 400px give a 400px row
                // with empty space on the right.
                val rowWidth = maxOf(placeables.sumOf { it.width }, contentWidth.roundToPx())
                val rowHeight = placeables.maxOfOrNull { it.height } ?: 0
                // Tiles are placed left to right with no gaps, each starting at the sum of the
                // widths before it.
                this.layout(rowWidth, rowHeight) {
                    var x = 0
                    placeables.forEach { placeable ->
                        placeable.place(x, 0)
                        x += placeable.width
                    }
                }
            }
        },
    )
}

@Composable
fun FeedDivider() {
    // Draws a zigzag stroke centred in a full-width canvas of FeedDividerHeight.
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(FeedDividerHeight),
    ) {
        val width = 33.4838f.dp.toPx()
        val height = 7.15944f.dp.toPx()
        val startX = center.x - width / 2f
        val startY = center.y - height / 2f
        val path = Path().apply {
            // The seven points alternate between a lower and an upper height 4dp apart, starting
            // low; the path moves to the first point and draws lines through the rest.
            floatArrayOf(0.758489f, 5.99826f, 11.7994f, 16.6649f, 22.4661f, 27.1445f, 32.7585f)
                .forEachIndexed { index, x ->
                    val pointX = startX + x.dp.toPx()
                    val pointY = startY + if (index % 2 == 0) 5.58473f.dp.toPx() else 1.58473f.dp.toPx()
                    if (index == 0) {
                        moveTo(pointX, pointY)
                    } else {
                        lineTo(pointX, pointY)
                    }
                }
        }
        // The stroke is 2.5dp wide in a dark colour at 20% opacity.
        drawPath(
            path = path,
            color = Color(0xFF250B00).copy(alpha = 0.2f),
            style = Stroke(width = 2.5f.dp.toPx()),
        )
    }
}

/**
 * Writes an int snapshot state, so anything that read it in composition or a snapshotFlow sees the
 * change.
 */
private fun storeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * applyHeaderOffset uses this to copy the policy's offset into the header state.
 */
private fun storeFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun storeFloatState2(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun storeFloatState3(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

/**
 * settleTo stores its animation job here, replacing the earlier job that it has already cancelled.
 */
private fun storeJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun storeListState(state: MutableState<LazyListState>, value: LazyListState) {
    state.value = value
}

private fun storeIntState2(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * Returns the latest action from an updated-state holder, so a long-lived caller runs the newest
 * one.
 */
private fun readUnitAction(state: State<() -> Unit>): () -> Unit =
    state.value

private fun readBoolean(state: State<Boolean>): Boolean =
    state.value

private fun readBooleanCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit =
    state.value

internal fun readUnitAction2(state: State<() -> Unit>): () -> Unit =
    state.value

/**
 * Returns the latest UI state from its holder; callers that keep running across recompositions
 * read through this instead of capturing the state once.
 */
internal fun readUiState(state: State<FeedUiState>): FeedUiState =
    state.value

/**
 * Returns the latest boolean-returning callback, for example the applyUpdates holder that
 * feedPageContent receives.
 */
internal fun readBooleanProvider(state: State<() -> Boolean>): () -> Boolean =
    state.value

private fun readContinuationFunction(
    state: State<(Continuation<Boolean>) -> Any?>,
): (Continuation<Boolean>) -> Any? =
    state.value

private fun readLongCallback(state: State<(Long) -> Unit>): (Long) -> Unit =
    state.value

private fun storeString(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Reads the value from rememberArtworkAspectRatio; because the read happens during composition,
 * the tile widths are recomputed when the ratio changes.
 */
private fun readArtworkRatio(state: State<Float>): Float =
    state.value
