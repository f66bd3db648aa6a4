package org.elderel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryDropPolicy
import org.elderel.app.categories.CategoryReturnPolicy
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.SubscriptionTier

private const val FreeSlotKey = "__free_category_slot__"
private val CategoriesBackground = Color(0xFFFBF9FA)
private val CategoriesInk = Color.Black.copy(alpha = 0.9f)
private val CategoriesSecondary = Color.Black.copy(alpha = 0.6f)

@Composable
fun CategoriesScreen(
    viewModel: CategoriesViewModel,
    language: FeedLanguage,
    subscription: SubscriptionTier,
    isActive: Boolean = true,
    onOpenCategory: (NewsCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    val uiState by viewModel.state.collectAsStateWithLifecycle()
    val latestUiState by rememberUpdatedState(uiState)
    val isRussian = language == FeedLanguage.RU
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val reducedMotion = rememberReducedMotion()
    val listState = rememberLazyListState()
    val sections = uiState.availableSections
    var renderedSections by remember { mutableStateOf(sections) }
    // wasAtTop is read during composition, before the lazy list lays out the new sections, so it
    // reflects the position the user saw with the old content.
    if (renderedSections != sections) {
        val wasAtTop = listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0
        SideEffect {
            // Keep the catalog pinned to the top when its content changes while the user is there.
            if (wasAtTop) {
                listState.requestScrollToItem(0)
            }
            // Updating renderedSections only after commit makes this comparison fire once per
            // change of sections.
            renderedSections = sections
        }
    }
    val pullToRefreshState = rememberPullToRefreshState()
    val backdropLayer = rememberGraphicsLayer()
    // Bounds in root of the followed categories inside the selection panel, by category id.
    val selectedFrames = remember { mutableStateMapOf<String, CategoryBounds>() }
    // Bounds in root of the categories in the catalog list, by category id.
    val catalogFrames = remember { mutableStateMapOf<String, CategoryBounds>() }
    var selectionArea by remember { mutableStateOf<CategoryBounds?>(null) }
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    var screenSize by remember { mutableStateOf(IntSize.Zero) }
    // Placeholder used for the list padding and indicator offset until the header has been
    // measured.
    var headerHeight by remember { mutableStateOf(180.dp) }
    var showsSlotHint by remember { mutableStateOf(false) }
    var drag by remember { mutableStateOf<CategoryDrag?>(null) }
    var returning by remember { mutableStateOf<CategoryReturn?>(null) }
    var consumedReplacementRevision by remember { mutableLongStateOf(0L) }
    var returnFollowedIds by remember {
        mutableStateOf(uiState.followedCategories.map(NewsCategory::id))
    }
    var gestureEpoch by remember { mutableIntStateOf(0) }
    // Card height follows font scale between 1x and 1.5x: at 1.3 the minimum is 72.8 dp, and any
    // scale above 1.5 stays at 84 dp.
    val minCardHeight = 56.dp * density.fontScale.coerceIn(1f, 1.5f)
    val dragThresholdPx = with(density) { 10.dp.toPx() }
    val replacement = uiState.replacement?.takeIf {
        it.revision != consumedReplacementRevision
    }
    val isAtTop = listState.firstVisibleItemIndex == 0 &&
        listState.firstVisibleItemScrollOffset == 0
    // A return animation needs the outgoing category to have been followed in the last committed
    // list, motion to be allowed, the catalog to be scrolled away from the top, and a measured
    // frame for it in the panel; otherwise it is null.
    val pendingReturn = replacement
        ?.takeIf {
            it.outgoing.id in returnFollowedIds &&
                !reducedMotion &&
                !isAtTop
        }
        ?.let { activeReplacement ->
            selectedFrames[activeReplacement.outgoing.id]?.let { bounds ->
                CategoryReturn(activeReplacement, bounds)
            }
        }
    // In the composition that brings a new replacement, pendingReturn is used directly, because
    // returning is only set afterwards in SideEffect.
    val displayedReturn = if (replacement != null) pendingReturn else returning
    SideEffect {
        if (replacement != null) {
            consumedReplacementRevision = replacement.revision
            returning = pendingReturn
        }
        // Written after commit, so the next composition still sees the ids from before any
        // replacement it receives removed the outgoing category.
        returnFollowedIds = uiState.followedCategories.map(NewsCategory::id)
    }

    // While inactive, a return still in WAITING is kept to run once the screen is active again;
    // one already fading is dropped.
    LaunchedEffect(returning?.replacement?.revision, isActive, reducedMotion) {
        val current = returning ?: return@LaunchedEffect
        if (reducedMotion) {
            returning = null
            return@LaunchedEffect
        }
        if (!isActive) {
            if (current.phase != CategoryReturnPhase.WAITING) {
                returning = null
            }
            return@LaunchedEffect
        }
        // Let the catalog lay out the returning category before measuring it.
        repeat(2) { withFrameNanos { } }
        // Without catalog bounds for the outgoing category, or when the policy rejects them, the
        // animation is skipped rather than played.
        if (!CategoryReturnPolicy.fadesBehindPanel(
                catalogFrames[current.replacement.outgoing.id],
                selectionArea,
            )
        ) {
            returning = null
            return@LaunchedEffect
        }
        // Both phases copy the captured return, so the whole fade takes 100 + 250 = 350 ms before
        // clearing.
        returning = current.copy(phase = CategoryReturnPhase.FADING_OUT)
        delay(100)
        returning = current.copy(phase = CategoryReturnPhase.FADING_IN)
        delay(250)
        returning = null
    }
    // Bumping gestureEpoch restarts every pointerInput keyed by it, cancelling touches in
    // progress; loading only happens while active.
    LaunchedEffect(language, subscription, isActive) {
        drag = null
        showsSlotHint = false
        gestureEpoch++
        if (isActive) {
            viewModel.load(language, subscription)
        }
    }
    // Keyed without isActive, so switching screens alone does not drop a waiting return.
    LaunchedEffect(language, subscription) {
        returning = null
    }
    // Setting the hint again while it is already shown does not restart the 2500 ms timer, since
    // the key is unchanged.
    LaunchedEffect(showsSlotHint) {
        if (showsSlotHint) {
            delay(2500)
            showsSlotHint = false
        }
    }
    val followedCategories = uiState.followedCategories
    val followedIds = followedCategories.map(NewsCategory::id)
    // While reordering, the panel shows the original order with the dragged category moved to its
    // target, keeping only ids that are still followed.
    val displayedIds = drag?.takeIf(CategoryDrag::isReordering)?.let { activeDrag ->
        CategoryDropPolicy.reordered(
            activeDrag.originalIds,
            activeDrag.category.id,
            activeDrag.target,
        ).filter { it in followedIds }
    } ?: followedIds
    val wiggle = if (drag != null && !reducedMotion) {
        categorySlotWiggle()
    } else {
        0f
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(CategoriesBackground)
            .testTag("feed.categories.screen")
            .onGloballyPositioned { coordinates ->
                if (screenSize != IntSize.Zero &&
                    screenSize != coordinates.size &&
                    drag != null
                ) {
                    drag = null
                    gestureEpoch++
                }
                if (screenSize != IntSize.Zero && screenSize != coordinates.size) {
                    returning = null
                }
                screenSize = coordinates.size
                rootOffset = coordinates.positionInRoot()
            },
    ) {
        // The initial load shows no pull indicator; only reloads after data has loaded do.
        val isRefreshing = uiState.isLoading && uiState.isLoaded
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = {
                if (displayedReturn == null && drag == null && !uiState.isLoading) {
                    viewModel.refresh()
                }
            },
            modifier = Modifier.fillMaxSize(),
            state = pullToRefreshState,
            indicator = {
                PullToRefreshDefaults.Indicator(
                    state = pullToRefreshState,
                    isRefreshing = uiState.isLoading && uiState.isLoaded,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(top = headerHeight),
                )
            },
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        // The catalog is recorded so the header backdrop can draw it behind itself.
                        backdropLayer.record { this@drawWithContent.drawContent() }
                        // The recorded layer is drawn back here, otherwise the catalog would only
                        // appear through the backdrop.
                        drawLayer(backdropLayer)
                    }
                    .testTag("categories.catalog"),
                contentPadding = PaddingValues(
                    start = 16.dp,
                    top = headerHeight + 24.dp,
                    end = 16.dp,
                    bottom = 24.dp,
                ),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(sections, key = { it.id }) { category ->
                    val isFollowed = uiState.followedCategories.any { it.id == category.id }
                    val isReturning = displayedReturn?.replacement?.outgoing?.id == category.id
                    Text(
                        category.title,
                        modifier = Modifier
                            .fillMaxWidth()
                            .onGloballyPositioned {
                                catalogFrames[category.id] = it.boundsInRoot().toCategoryBounds()
                            }
                            .graphicsLayer { alpha = if (isReturning) 0f else 1f }
                            .pointerInput(category.id, gestureEpoch) {
                                detectTapGestures(
                                    onTap = { onOpenCategory(category) },
                                    onLongPress = {
                                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                        showsSlotHint = true
                                    },
                                )
                            }
                            .testTag("categories.catalog.${category.id}"),
                        color = if (isFollowed) CategoriesSecondary else CategoriesInk,
                        fontSize = 17.sp,
                    )
                }
            }
        }
        FeedBackdrop(
            backdropLayer,
            Modifier
                .fillMaxWidth()
                .height(headerHeight + 24.dp)
                .zIndex(0.5f),
            listState.firstVisibleItemScrollOffset + listState.firstVisibleItemIndex * 10000f,
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .zIndex(1f)
                .statusBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(top = 16.dp, bottom = 8.dp)
                .onGloballyPositioned { coordinates ->
                    headerHeight = with(density) {
                        (coordinates.positionInRoot().y - rootOffset.y + coordinates.size.height).toDp()
                    }
                }
                .testTag("categories.header"),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                if (isRussian) {
                    "Категории"
                } else {
                    "Categories"
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics { heading() }
                    .testTag("categories.title"),
                color = CategoriesInk,
                fontSize = 23.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 32.sp,
            )
            // The selection panel is only shown when something is followed or a free slot is
            // available.
            if (followedCategories.isNotEmpty() || uiState.hasFreeSlot) {
                Spacer(Modifier.height(10.dp))
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White.copy(alpha = 0.6f))
                        .border(1.dp, Color.White.copy(alpha = 0.75f), RoundedCornerShape(28.dp))
                        .onGloballyPositioned {
                            // Used by the return policy to decide whether a catalog card lies
                            // behind the panel.
                            selectionArea = it.boundsInRoot().toCategoryBounds()
                        }
                        .testTag("categories.selectedArea")
                        .padding(16.dp),
                ) {
                    val followedById = followedCategories.associateBy(NewsCategory::id)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        displayedIds.forEach { id ->
                            val category = followedById[id] ?: return@forEach
                            val isReturning = displayedReturn?.replacement?.outgoing?.id == id
                            Box(
                                modifier = Modifier
                                    .width(maxWidth)
                                    .heightIn(min = minCardHeight)
                                    .onGloballyPositioned {
                                        // Frames are keyed by category id so a return can start
                                        // from the outgoing card's position in the panel.
                                        selectedFrames[id] = it.boundsInRoot().toCategoryBounds()
                                    }
                                    .graphicsLayer {
                                        rotationZ = wiggle
                                        // Hidden while CategoryReturnOverlay draws this category,
                                        // so it is not shown twice.
                                        alpha = if (isReturning) 0f else 1f
                                    }
                                    .pointerInput(id, gestureEpoch) {
                                        detectTapGestures(onTap = { onOpenCategory(category) })
                                    }
                                    .testTag("categories.selected.$id"),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    category.title,
                                    color = CategoriesInk,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        if (uiState.hasFreeSlot) {
                            Box(
                                modifier = Modifier
                                    .width(maxWidth)
                                    .heightIn(min = minCardHeight)
                                    .onGloballyPositioned {
                                        // The free slot's bounds are stored in the same map as the
                                        // followed categories, under FreeSlotKey.
                                        selectedFrames[FreeSlotKey] = it.boundsInRoot().toCategoryBounds()
                                    }
                                    .graphicsLayer { rotationZ = wiggle }
                                    .border(
                                        1.dp,
                                        if (showsSlotHint) CategoriesInk else CategoriesSecondary,
                                        RoundedCornerShape(16.dp),
                                    )
                                    .testTag("categories.freeSlot"),
                            )
                        }
                    }
                }
            }
            if (uiState.isSaving) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 6.dp)
                        .height(2.dp),
                    color = Color(0xFFE9CDB6),
                )
            }
        }
        // Overlays sit above the header (1) and the backdrop (0.5); a drag (3) stays above a
        // return (2).
        displayedReturn?.let { categoryReturn ->
            CategoryReturnOverlay(categoryReturn, rootOffset, Modifier.zIndex(2f))
        }
        drag?.let { activeDrag ->
            CategoryDragOverlay(activeDrag, rootOffset, reducedMotion, Modifier.zIndex(3f))
        }
    }
}
