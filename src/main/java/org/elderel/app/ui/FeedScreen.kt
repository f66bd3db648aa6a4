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
import androidx.compose.ui.graphics.drawscope.record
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

private fun readHeaderOffset(state: MutableFloatState): Float {
    return state.floatValue
}

private fun readHeaderAnimation(state: MutableFloatState): Float {
    return state.floatValue
}

internal fun readSettleJob(state: MutableState<Job?>): Job? {
    return state.value
}

internal fun readListState(state: MutableState<LazyListState?>): LazyListState? {
    return state.value
}

private fun readFlag(state: MutableState<Boolean>): Boolean {
    return state.value
}

internal fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readIntState(state: MutableIntState): Int {
    return state.intValue
}

internal fun isListAtTop(state: MutableState<LazyListState?>): Boolean {
    // With no list state yet, the list is treated as being at the top.
    val listState = readListState(state) ?: return true
    return listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0
}

private fun isAtArticleStart(
    listState: MutableState<LazyListState?>,
    isFlagSet: MutableState<Boolean>,
    headerAnimation: MutableFloatState,
    settleJob: MutableState<Job?>,
): Boolean {
    val state4 = readListState(listState)
    // An offset of up to 1 px still counts as the start of the list.
    if (state4 == null || state4.firstVisibleItemIndex != 0 || state4.firstVisibleItemScrollOffset > 1) return false
    // The list is not at its start while scrolling, while the flag is set, or while the header
    // animation is away from zero.
    if (state4.isScrollInProgress || readFlag(isFlagSet) || readHeaderAnimation(headerAnimation) != 0f) return false
    val job = readSettleJob(settleJob)
    if (job != null && job.isActive) return false
    return true
}

private fun applyHeaderOffset(policy: HeaderScrollPolicy, headerOffset: MutableFloatState, value: Float) {
    policy.setOffset(value)
    // Mirror the policy's offset rather than the requested value, so the state always matches what
    // the policy holds.
    writeHeaderOffset(headerOffset, policy.offsetPx)
}

internal suspend fun settleHeaderTo(
    instant: Boolean,
    scope: CoroutineScope,
    settleJob: MutableState<Job?>,
    policy: HeaderScrollPolicy,
    headerOffset: MutableFloatState,
    target: Float,
) {
    // Cancel any running settle first so two animations never write the header offset at once.
    readSettleJob(settleJob)?.cancel()
    if (instant) {
        applyHeaderOffset(policy, headerOffset, target)
        return
    }
    val job = scope.launch {
        // The spring starts from the stored offset, so a settle cancelled midway is resumed from
        // where it stopped rather than jumping.
        animate(readHeaderOffset(headerOffset), target, animationSpec = spring(dampingRatio = 0.9f, stiffness = 400f)) { value, _ ->
            applyHeaderOffset(policy, headerOffset, value)
        }
        // Apply the target once more after the spring so the offset ends on the target itself.
        applyHeaderOffset(policy, headerOffset, target)
    }
    // The job is stored before joining so a later call can cancel it; the caller stays suspended
    // until the settle finishes or is cancelled.
    writeSettleJob(settleJob, job)
    job.join()
}

private fun readString(state: MutableState<String>): String {
    return state.value
}

@Composable
internal fun AnimatedContentScope.feedPageContent(
    page: FeedPage,
    uiState: FeedUiState,
    density: Density,
    animateNewRow: Boolean,
    isDragging: Boolean,
    headerHeight: Dp,
    layout: FeedHeaderLayout,
    bottomInset: Dp,
    layer: GraphicsLayer,
    scope: CoroutineScope,
    headerState: State<*>,
    onLoadMore: () -> Unit,
    onRefresh: () -> Unit,
    onArticleClick: (TopicId, ArticleId) -> Unit,
    onScrollEnd: () -> Unit,
    rowVisible: MutableState<*>,
    settleJob: MutableState<Job?>,
    headerOffset: MutableFloatState,
    displayedPage: FeedPage,
) {
    val listState = rememberLazyListState()
    // Only the page equal to the displayed page is live; the other page in the transition shows
    // remembered values and does not scroll.
    val areEqual = displayedPage.key == page.key
    SideEffect {
        updateRowForPage(areEqual, listState, rowVisible)
    }
    val showEmpty = if (areEqual) uiState.isLoading else displayedPage.articles.isEmpty()
    val newCountState = remember { mutableIntStateOf(0) }
    val newCountLowerState = remember { mutableStateOf(false) }
    val newCount = if (areEqual) uiState.newArticleCount else readNewCount(newCountState)
    val newCountIsLowerBound = if (areEqual) uiState.newArticleCountIsLowerBound else readNewCountIsLowerBound(newCountLowerState)
    val textHeight = with(density) { 48.sp.toDp() }
    // With no new articles the row collapses to zero; otherwise it is the text height plus 16 dp,
    // e.g. 48 sp at font scale 1 gives 64 dp.
    val baseHeight = if (newCount > 0) textHeight + 16.dp else 0.dp
    val listAtTop = listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset <= 1
    // The row animates only at the top and while not dragging; otherwise it snaps so the list does
    // not shift under the finger.
    val spec = if (newCount > 0 && listAtTop && animateNewRow && !isDragging) tween<Dp>(250) else snap<Dp>()
    val animatedHeight = animateDpAsState(baseHeight, spec, label = "new publications row")
    val heightPx = animatedHeight.value.value
    val rowHeightState = rememberSaveable { mutableFloatStateOf(heightPx) }
    SideEffect {
        updateRowVisibility(areEqual, newCount, newCountIsLowerBound, heightPx, listAtTop, listState, density, newCountState, newCountLowerState, rowHeightState)
    }
    val scrollEnabled = areEqual && animateNewRow
    // The extra bottom space is clamped at zero before the inset is added, e.g. a compensation of
    // -50 dp gives just the inset.
    val values = PaddingValues(start = 16.dp, top = headerHeight + 16.dp, end = 16.dp, bottom = (40.dp + layout.bottomCompensation).coerceAtLeast(0.dp) + bottomInset)
    val vertical = Arrangement.spacedBy(16.dp)
    val modifier = Modifier
        .fillMaxSize()
        .testTag("feed.articles")
        .then(if (!areEqual) Modifier.semantics(mergeDescendants = false) { hideFromAccessibility() } else Modifier)
        .drawWithContent {
            // Other pages draw directly and never overwrite the shared layer.
            if (areEqual) {
                // The current page is drawn through the shared layer
                record(layer) {
                    this@drawWithContent.drawContent()
                }
                drawLayer(layer)
            } else {
                drawContent()
            }
        }
    LazyColumn(modifier = modifier, state = listState, contentPadding = values, verticalArrangement = vertical, userScrollEnabled = scrollEnabled) {
        populateArticleList(areEqual, uiState, displayedPage, heightPx, newCount, newCountIsLowerBound, textHeight, scope, listState, headerState, settleJob, headerOffset, onLoadMore, showEmpty, animateNewRow, onRefresh, onArticleClick, onScrollEnd, this)
    }
}
