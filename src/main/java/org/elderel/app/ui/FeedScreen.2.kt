package org.elderel.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.elderel.app.data.Article
import org.elderel.app.feed.FeedPage
import org.elderel.app.feed.FeedUiState

// Builds the feed's lazy list items, the divider and header, and the scroll handling
// that keeps the list in place when the header height changes.

// Stores the list state in its holder only while [isActive] is set.
private fun publishListState(
    isActive: Boolean,
    scrollState: LazyListState,
    listStateHolder: MutableState<LazyListState>,
) {
    if (isActive) {
        listStateHolder.value = scrollState
    }
}

// Records the new-article count and scroll direction; when the header height changes while the
// first item is visible and the list is not being scrolled, shifts the scroll offset by the
// height difference so the visible content stays where it was.
private fun syncHeaderHeight(
    isActive: Boolean,
    newItems: Int,
    scrolledDown: Boolean,
    dividerHeight: Dp,
    isUserScrolling: Boolean,
    scrollState: LazyListState,
    density: Density,
    newItemsState: MutableIntState,
    scrolledDownState: MutableState<Boolean>,
    dividerHeightState: MutableFloatState,
) {
    // While inactive, the last recorded values stay in place.
    if (isActive) {
        newItemsState.intValue = newItems
        scrolledDownState.value = scrolledDown
    }
    // The stored height is updated even when no shift is applied, so a change made while the user
    // scrolls is never corrected afterwards.
    if (dividerHeightState.floatValue != dividerHeight.value) {
        // Index 0 is the header item. The shift is skipped during a user scroll so it does not
        // fight the gesture.
        if (!isUserScrolling && scrollState.firstVisibleItemIndex == 0) {
            // Example: the header grows from 40dp to 56dp at density 2, so the delta is 32px and
            // an offset of 10 becomes 42; a shrinking header gives a negative delta, and the
            // offset is clamped at 0.
            val deltaPx = with(density) { Dp(dividerHeight.value - dividerHeightState.floatValue).roundToPx() }
            scrollState.requestScrollToItem(
                0,
                (scrollState.firstVisibleItemScrollOffset + deltaPx).coerceAtLeast(0),
            )
        }
        dividerHeightState.floatValue = dividerHeight.value
    }
}

@Composable
private fun feedHeaderItem(
    dividerHeight: Dp,
    newItems: Int,
    scrolledDown: Boolean,
    state: FeedUiState,
    dividerFade: Dp,
    scrollScope: CoroutineScope,
    scrollState: LazyListState,
    isMovingUp: State<Boolean>,
    anchorPending: MutableState<Boolean>,
    anchorOffset: MutableFloatState,
) {
    Column {
        // The box keeps the divider height whether or not the button is shown, and clips the
        // button when the box is shorter.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(dividerHeight)
                .clipToBounds(),
            contentAlignment = Alignment.TopCenter,
        ) {
            if (newItems > 0) {
                // The handler is reused while these keys are unchanged. The anchor states are read
                // only when clicked, so their current values apply.
                val onClick = remember(scrollScope, scrollState, isMovingUp) {
                    anchorClickHandler(scrollScope, scrollState, anchorPending, anchorOffset, isMovingUp)
                }
                FeedNewArticlesButton(
                    newItemsCount = newItems,
                    isInverted = scrolledDown,
                    uiLanguage = state.language,
                    dividerHeight = dividerFade,
                    onClick = onClick,
                )
            }
        }
        FeedDivider()
    }
}

private fun anchorClickHandler(
    scrollScope: CoroutineScope,
    scrollState: LazyListState,
    anchorPending: MutableState<Boolean>,
    anchorOffset: MutableFloatState,
    isMovingUp: State<Boolean>,
): () -> Unit = {
    scrollScope.launch {
        runScrollAnchor(
            scrollState = scrollState,
            anchorPending = anchorPending,
            anchorOffset = anchorOffset,
            isMovingUp = isMovingUp,
        )
    }
}

private fun LazyListScope.buildFeedList(
    hasMore: Boolean,
    state: FeedUiState,
    articles: FeedPage,
    dividerHeight: Dp,
    newItems: Int,
    scrolledDown: Boolean,
    dividerFade: Dp,
    scrollScope: CoroutineScope,
    scrollState: LazyListState,
    isMovingUp: State<Boolean>,
    anchorPending: MutableState<Boolean>,
    anchorOffset: MutableFloatState,
    retry: () -> Unit,
    showSkeletons: Boolean,
    showPaginationSkeleton: Boolean,
    retryLoadMore: () -> Unit,
    onReadMore: (Article, Int) -> Unit,
    onGoBack: () -> Unit,
) {
    // This must stay the first item, because syncHeaderHeight treats index 0 as the header.
    item(key = "divider") {
        feedHeaderItem(
            dividerHeight = dividerHeight,
            newItems = newItems,
            scrolledDown = scrolledDown,
            state = state,
            dividerFade = dividerFade,
            scrollScope = scrollScope,
            scrollState = scrollState,
            isMovingUp = isMovingUp,
            anchorPending = anchorPending,
            anchorOffset = anchorOffset,
        )
    }

    if (hasMore && state.refreshError) {
        item(key = "refreshError") {
            FeedError(
                uiLanguage = state.language,
                onRetry = retry,
                modifier = Modifier.testTag("feed.refreshError"),
            )
        }
    }
    item(key = "primary") {
        buildPrimaryItems(
            showSkeletons,
            showPaginationSkeleton,
            hasMore,
            state,
            articles,
            retryLoadMore,
            scrollScope,
            scrollState,
            onReadMore,
            anchorPending,
        )
    }

    // The first article is rendered by the "primary" item, so it is skipped here. Here, index 0 is
    // the second article. Keys must be unique across the list, or the lazy list throws.
    val otherItems = articles.articles.drop(1)
    itemsIndexed(
        otherItems,
        key = { _, article -> article.id },
    ) { index, article ->
        ArticleItemContent(
            index,
            article,
            state,
            scrollScope,
            scrollState,
            onReadMore,
            articles,
            anchorPending,
        )
    }

    // Loading takes precedence, so at most one of these two rows is shown.
    if (hasMore && state.isLoadingMore) {
        item(key = "more") {
            ArticleSkeleton(
                showPaginationSkeleton,
                1,
                2,
                modifier = Modifier.testTag("feed.pagination.loading"),
            )
        }
    } else if (hasMore && state.loadMoreError) {
        item(key = "moreError") {
            FeedError(
                uiLanguage = state.language,
                onRetry = onGoBack,
                modifier = Modifier.testTag("feed.pagination.error"),
            )
        }
    }
}
