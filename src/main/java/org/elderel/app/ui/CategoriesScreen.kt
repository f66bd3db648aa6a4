/*
 * Renders a categories screen: followed categories sit in a panel inside an overlaid header, the
 * catalog scrolls beneath in rows of three, and cards can be dragged to reorder, follow, replace
 * or unfollow. One MutableState<CategoryDrag?> carries each drag. beginDrag snapshots recorded
 * slot bounds, moveDrag moves the frame and retargets it, and finishDrag starts a view-model save
 * and steps the drag through SAVING to SETTLING or REMOVING before clearing it. Bounds are
 * gathered in root coordinates into snapshot maps, and overlays subtract the screen's root offset.
 * A second overload lays followed categories on a five-column grid using the same drag functions.
 */
package org.elderel.app.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.elderel.app.categories.AvailableCategorySection
import org.elderel.app.categories.CategoriesError
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryDropPolicy
import org.elderel.app.categories.CategoryDropSlot
import org.elderel.app.categories.CategoryDropTarget
import org.elderel.app.categories.CategoryReplacement
import org.elderel.app.categories.CategoryReturnPolicy
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.SubscriptionTier

/**
 * Key under which the free slot's bounds are stored in the same map as category ids; beginDrag
 * looks it up to add the FreeSlot drop target, and only while the state still reports a free slot.
 */
private const val FreeSlotKey = "__free_category_slot__"
private val CategoriesBackground = Color(0xFFFBF9FA)
/**
 * Text colors are translucent black: 90% alpha for names and titles, 60% for secondary text and
 * the idle free-slot border.
 */
private val CategoriesInk = Color.Black.copy(alpha = 0.9f)
private val CategoriesSecondary = Color.Black.copy(alpha = 0.6f)

/**
 * Owns every piece of drag, return and layout state and passes the holders themselves down, so
 * gesture callbacks and free functions read the value current when they run instead of one
 * captured at composition. Loading restarts whenever language, subscription or isActive changes,
 * and runs only while isActive is true.
 */
@Composable
fun CategoriesScreen(
    viewModel: CategoriesViewModel,
    language: FeedLanguage,
    subscription: SubscriptionTier,
    isActive: Boolean = true,
    onOpenCategory: (NewsCategory) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The State object is kept alongside the delegated value because categoriesList and its item
    // content read it lazily; collection pauses while the lifecycle is below STARTED.
    val categoriesState = viewModel.state.collectAsStateWithLifecycle()
    val uiState by categoriesState
    // Gesture callbacks outlive the composition that created them; reading this holder gives them
    // the newest uiState rather than a stale copy.
    val latestUiState = rememberUpdatedState(uiState)
    val isRussian = language == FeedLanguage.RU
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // When true, a return is dropped at once, the slot wiggle is 0, the drag overlay snaps, and
    // finishDrag clears a finished drag without waiting.
    val reducedMotion = rememberReducedMotion()
    val listState = rememberLazyListState()
    val sections = uiState.availableSections
    // The section list the catalog last committed; comparing it with the incoming list during
    // composition detects a content change before the LazyColumn lays it out.
    var renderedSections by remember { mutableStateOf(sections) }
    if (renderedSections != sections) {
        // Read now, while the list still shows the old content, because once the new sections are
        // laid out the first visible item may no longer be index 0.
        val wasAtTop = listState.firstVisibleItemIndex == 0 &&
            listState.firstVisibleItemScrollOffset == 0
        // The scroll request and the update of renderedSections wait until this composition is
        // applied, so an abandoned composition changes neither.
        SideEffect {
            // Keep the catalog pinned to the top when its content changes while the user is there.
            if (wasAtTop) {
                // requestScrollToItem applies on the next measure pass without animation, so items
                // inserted above the first one do not push the visible top down.
                listState.requestScrollToItem(0)
            }
            renderedSections = sections
        }
    }
    val pullToRefreshState = rememberPullToRefreshState()
    // The catalog records its drawing into this layer in categoriesList, and the same layer is
    // handed to FeedBackdrop, so both share one recording.
    val backdropLayer = rememberGraphicsLayer()
    // Bounds in root of the followed categories inside the selection panel, and of the catalog
    // cards a drag starts from, by category id.
    val selectedFrames = remember { mutableStateMapOf<String, CategoryBounds>() }
    // Bounds in root of the categories in the catalog list, by category id.
    val catalogFrames = remember { mutableStateMapOf<String, CategoryBounds>() }
    // Root bounds of the followed panel including its inner padding; null until the panel has been
    // placed once. beginDrag copies it into each new drag.
    val selectionAreaState = remember { mutableStateOf<CategoryBounds?>(null) }
    var selectionArea by selectionAreaState
    // Root position of the screen Box; both overlays subtract it because they are offset inside
    // this Box while their bounds are in root coordinates.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }
    // IntSize.Zero means not yet measured, so the first layout pass is never treated as a resize.
    var screenSize by remember { mutableStateOf(IntSize.Zero) }
    // Starts at 180.dp until the header reports its real bottom edge; the list's top padding, the
    // backdrop height and the refresh indicator all follow it.
    val headerHeightState = remember { mutableStateOf(180.dp) }
    var headerHeight by headerHeightState
    // Switches the free slot border to the darker ink; an effect below clears it after 2500 ms,
    // and beginDrag clears it when a drag starts.
    val showsSlotHintState = remember { mutableStateOf(false) }
    var showsSlotHint by showsSlotHintState
    // The active drag session, or null when idle. Panel gestures, catalog rows, the drag overlay
    // and the refresh guard all read this one holder.
    val dragState = remember { mutableStateOf<CategoryDrag?>(null) }
    var drag by dragState
    // The replacement return being animated; its phase moves from WAITING to FADING_OUT to
    // FADING_IN and then back to null.
    val returningState = remember { mutableStateOf<CategoryReturn?>(null) }
    var returning by returningState
    // Revision of the last replacement handled here. The view model may keep publishing the same
    // replacement until consumeReplacement takes effect, and matching revisions are ignored, so
    // each revision starts at most one return.
    var consumedReplacementRevision by remember { mutableLongStateOf(0L) }
    // Followed ids as of the previously applied composition. The SideEffect refreshes it only
    // after pendingReturn has been computed, so that check asks whether the outgoing category was
    // followed before this state arrived.
    var returnFollowedIds by remember {
        mutableStateOf(uiState.followedCategories.map(NewsCategory::id))
    }
    // Part of the pointerInput keys of the panel cards and passed to catalog rows; incrementing it
    // restarts those gesture blocks, which cancels any hold or drag in progress.
    val gestureEpochState = remember { mutableIntStateOf(0) }
    var gestureEpoch by gestureEpochState
    // Card height grows with the font scale clamped to 1–1.5: fontScale 2.0 gives 56 × 1.5 =
    // 84.dp, while 0.85 stays at 56.dp.
    val minCardHeight = 56.dp * density.fontScale.coerceIn(1f, 1.5f)
    // Overlap threshold handed to CategoryDropPolicy; at density 3 this is 30f px.
    val minOverlapPx = with(density) { 10.dp.toPx() }
    // A replacement whose revision was already consumed counts as none, so recompositions before
    // the view model clears it do nothing.
    val replacement = uiState.replacement?.takeIf {
        it.revision != consumedReplacementRevision
    }
    val isAtTop = listState.firstVisibleItemIndex == 0 &&
        listState.firstVisibleItemScrollOffset == 0
    // A return is animated only when the outgoing category was followed before this state, motion
    // is not reduced, the catalog is scrolled away from the top, and that card's panel bounds were
    // recorded. If any condition fails the result is null, and the replacement is still consumed
    // below, just without an overlay.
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
    // While a fresh replacement is present its pendingReturn is shown directly, so the overlay
    // appears in this very frame instead of one frame later, after the SideEffect writes
    // returning.
    val displayedReturn = if (replacement != null) pendingReturn else returning
    // Runs after the composition is applied: marks the revision consumed, stores the return
    // (possibly null), acknowledges the revision to the view model, and only then snapshots the
    // followed ids for the next comparison.
    SideEffect {
        if (replacement != null) {
            consumedReplacementRevision = replacement.revision
            returning = pendingReturn
            viewModel.consumeReplacement(replacement.revision)
        }
        returnFollowedIds = uiState.followedCategories.map(NewsCategory::id)
    }

    // Keyed on the revision, isActive and reducedMotion, so any change cancels the pending delays
    // and re-runs the sequence with the current value.
    LaunchedEffect(returning?.replacement?.revision, isActive, reducedMotion) {
        val current = returning ?: return@LaunchedEffect
        if (reducedMotion) {
            returning = null
            return@LaunchedEffect
        }
        // While the screen is inactive, a return still WAITING is kept and resumes when the screen
        // becomes active again; one already fading is dropped.
        if (!isActive) {
            if (current.phase != CategoryReturnPhase.WAITING) {
                returning = null
            }
            return@LaunchedEffect
        }
        // Let the catalog lay out the returning category before measuring it.
        repeat(2) { withFrameNanos { } }
        // The returning category's catalog bounds and the panel bounds go to CategoryReturnPolicy;
        // if it answers false, the return ends at once with no fade.
        if (!CategoryReturnPolicy.fadesBehindPanel(
                catalogFrames[current.replacement.outgoing.id],
                selectionArea,
            )
        ) {
            returning = null
            return@LaunchedEffect
        }
        // Each phase is copied from the captured current value, so the effect writes a fixed
        // sequence; a restart with a new revision cancels it between steps.
        returning = current.copy(phase = CategoryReturnPhase.FADING_OUT)
        delay(CategoryReturnPolicy.fadeOutMillis.toLong())
        returning = current.copy(phase = CategoryReturnPhase.FADING_IN)
        delay(CategoryReturnPolicy.fadeInMillis.toLong())
        returning = null
    }
    // Runs on first composition and on any change of language, subscription or isActive: drops a
    // drag in progress, hides the hint, bumps the gesture epoch so live gesture blocks restart,
    // then loads only when active.
    LaunchedEffect(language, subscription, isActive) {
        drag = null
        showsSlotHint = false
        gestureEpoch++
        if (isActive) {
            viewModel.load(language, subscription)
        }
    }
    // A return is dropped when language or tier changes; changes of isActive alone are handled by
    // the return effect instead.
    LaunchedEffect(language, subscription) {
        returning = null
    }
    // Restarting on each change of showsSlotHint cancels an earlier timer, so the hint stays 2500
    // ms after it was last turned on.
    LaunchedEffect(showsSlotHint) {
        if (showsSlotHint) {
            delay(2500)
            showsSlotHint = false
        }
    }
    val followedCategories = uiState.followedCategories
    val followedIds = followedCategories.map(NewsCategory::id)
    // During a reordering drag the panel previews the order CategoryDropPolicy would produce for
    // the current target, keeping only ids still followed, so a category unfollowed by new state
    // mid-drag leaves the preview; otherwise the state's order is used.
    val displayedIds = drag?.takeIf(CategoryDrag::isReordering)?.let { activeDrag ->
        CategoryDropPolicy.reordered(
            activeDrag.originalIds,
            activeDrag.category.id,
            activeDrag.target,
        ).filter { it in followedIds }
    } ?: followedIds
    // categorySlotWiggle holds an infinite transition, so calling it only while a drag exists
    // starts the animation with the drag and removes it once the drag is cleared.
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
        // Pull-to-refresh shows as refreshing only for reloads after the first successful load;
        // the first load shows the spinner inside the list instead.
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
            // State holders rather than values go down, so row callbacks created inside the lazy
            // list read current drag, return and hint state when they fire.
            categoriesList(
                backdropLayer,
                displayedReturn,
                listState,
                categoriesState,
                isRussian,
                viewModel,
                sections,
                density,
                onOpenCategory,
                latestUiState,
                haptic,
                minOverlapPx,
                scope,
                reducedMotion,
                dragState,
                headerHeightState,
                catalogFrames,
                gestureEpochState,
                selectedFrames,
                returningState,
                showsSlotHintState,
                selectionAreaState,
            )
        }
        // The third argument folds index and pixel offset into one number: index 2 at offset 35
        // gives 2 × 10000 + 35 = 20035f. The backdrop spans the header plus 24.dp and is drawn
        // between the list and the header.
        FeedBackdrop(
            backdropLayer,
            Modifier
                .fillMaxWidth()
                .height(headerHeight + 24.dp)
                .zIndex(0.5f),
            listState.firstVisibleItemScrollOffset + listState.firstVisibleItemIndex * 10000f,
        )
        // Drawn above the list, whose top padding follows this header's measured bottom relative
        // to the screen: header top 80 px in root, screen at 0, height 300 px gives 380 px, or
        // 190.dp at density 2. The paddings come before onGloballyPositioned, so the measured box
        // excludes them, the 8.dp bottom padding included.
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
            // The title is marked as a heading for accessibility and is in Russian when the feed
            // language is RU.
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
            // The panel is left out when nothing is followed and no slot is free, and
            // selectionArea then keeps whatever it last held.
            if (followedCategories.isNotEmpty() || uiState.hasFreeSlot) {
                Spacer(Modifier.height(10.dp))
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(28.dp))
                        .background(Color.White.copy(alpha = 0.6f))
                        .border(1.dp, Color.White.copy(alpha = 0.75f), RoundedCornerShape(28.dp))
                        .onGloballyPositioned {
                            // Measured before the 16.dp inner padding is applied, so these bounds
                            // include that padding.
                            selectionArea = it.boundsInRoot().toCategoryBounds()
                        }
                        .testTag("categories.selectedArea")
                        .padding(16.dp),
                ) {
                    // Maps the preview order in displayedIds back to category objects.
                    val followedById = followedCategories.associateBy(NewsCategory::id)
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Keyed by id, so a card keeps its gesture while the reorder preview moves it.
                        displayedIds.forEach { id -> key(id) {
                            // An id not in the current followed list is skipped; return@forEach
                            // ends only this element's lambda.
                            val category = followedById[id] ?: return@forEach
                            // The outgoing card of a displayed return stays laid out, keeping its
                            // slot, but is drawn invisible while the overlay shows it in its
                            // place.
                            val isReturning = displayedReturn?.replacement?.outgoing?.id == id
                            Box(
                                modifier = Modifier
                                    .width(this@BoxWithConstraints.maxWidth)
                                    .heightIn(min = minCardHeight)
                                    .onGloballyPositioned {
                                        // beginDrag reads these entries as the drag source and as
                                        // Selected drop slots, keyed by the same ids.
                                        selectedFrames[id] = it.boundsInRoot().toCategoryBounds()
                                    }
                                    .graphicsLayer {
                                        // All panel slots tilt by the same angle from
                                        // categorySlotWiggle, which is 0 when no drag is active or
                                        // motion is reduced.
                                        rotationZ = wiggle
                                        alpha = if (isReturning) 0f else 1f
                                    }
                                    .clickable { onCategoryTap(displayedReturn, onOpenCategory, category, dragState) }
                                    // A drag from the panel reorders, or unfollows when dropped outside it.
                                    .pointerInput(id, gestureEpoch, block = CategoryDragHandler(
                                        !uiState.isSaving && !uiState.isLoading && displayedReturn == null,
                                        remember { mutableStateOf(false) },
                                        rememberUpdatedState({
                                            // A hold on a panel card starts a reordering drag.
                                            // Each callback is wrapped in rememberUpdatedState, so
                                            // the gesture block, restarted only when id or
                                            // gestureEpoch change, calls the newest lambdas;
                                            // dragging is disabled while saving, loading or
                                            // showing a return.
                                            startDragOnHold(category, selectedFrames, haptic, latestUiState, dragState, returningState, showsSlotHintState, selectionAreaState)
                                        }),
                                        rememberUpdatedState({ offset: Offset -> moveDrag(minOverlapPx, dragState, offset) }),
                                        rememberUpdatedState({ finishDrag(viewModel, scope, dragState, latestUiState, reducedMotion, false) }),
                                        rememberUpdatedState({ finishDrag(viewModel, scope, dragState, latestUiState, reducedMotion, true) }),
                                    ))
                                    .testTag("categories.selected.$id"),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    category.name,
                                    color = CategoriesInk,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        } }
                        // The free slot is an empty bordered box; here it is only a drop target,
                        // with no click handler.
                        if (uiState.hasFreeSlot) {
                            Box(
                                modifier = Modifier
                                    .width(this@BoxWithConstraints.maxWidth)
                                    .heightIn(min = minCardHeight)
                                    .onGloballyPositioned {
                                        // Recorded under FreeSlotKey so beginDrag can offer it as
                                        // a drop target.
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
            // A thin progress bar under the panel shows while a save runs.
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
        // The return overlay draws above the header and the drag overlay above everything, so a
        // dragged card stays visible over the panel.
        displayedReturn?.let { categoryReturn ->
            CategoryReturnOverlay(categoryReturn, rootOffset, Modifier.zIndex(2f))
        }
        drag?.let { activeDrag ->
            CategoryDragOverlay(activeDrag, rootOffset, reducedMotion, Modifier.zIndex(3f))
        }
    }
}

/**
 * Plain accessors around state holders; the free functions below go through them to read and write
 * values at call time.
 */
private fun sectionsValue(state: MutableState<List<AvailableCategorySection>>) = state.value
private fun setSections(state: MutableState<List<AvailableCategorySection>>, value: List<AvailableCategorySection>) { state.value = value }

/**
 * Replaces the section list and, when resetData is true, asks the catalog to jump to its first
 * item on the next layout pass.
 */
private fun applySections(items: List<AvailableCategorySection>, resetData: Boolean, listState: LazyListState, sections: MutableState<List<AvailableCategorySection>>) { setSections(sections, items); if (resetData) listState.requestScrollToItem(0) }

private fun boundsValue(state: MutableState<CategoryBounds?>) = state.value

private fun offsetValue(state: MutableState<Offset>) = state.value
private fun setOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
private fun sizeValue(state: MutableState<IntSize>) = state.value
private fun setSize(state: MutableState<IntSize>, value: IntSize) { state.value = value }
private fun dpValue(state: MutableState<Dp>) = state.value
private fun setDp(state: MutableState<Dp>, value: Dp) { state.value = value }
private fun flagValue(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun dragValue(state: MutableState<CategoryDrag?>) = state.value
private fun setDrag(state: MutableState<CategoryDrag?>, value: CategoryDrag?) { state.value = value }
private fun returnValue(state: MutableState<CategoryReturn?>) = state.value
private fun setReturn(state: MutableState<CategoryReturn?>, value: CategoryReturn?) { state.value = value }
private fun longValue(state: MutableLongState) = state.longValue
private fun setLong(state: MutableLongState, value: Long) { state.longValue = value }
private fun namesValue(state: MutableState<List<String>>) = state.value
private fun setNames(state: MutableState<List<String>>, value: List<String>) { state.value = value }
internal fun intValue(state: MutableIntState) = state.intValue
private fun uiState(state: State<CategoriesUiState>) = state.value

/**
 * Refreshes the stored followed ids from the current state first; then, if a replacement is
 * pending, records its revision, stores the given return, and acknowledges the revision to the
 * view model.
 */
private fun applyReplacement(replacement: CategoryReplacement?, lastAppliedReplacementRevision: MutableLongState, lastConsumedReturn: MutableState<CategoryReturn?>, followedCategoryIds: MutableState<List<String>>, currentUiState: State<CategoriesUiState>, viewModel: CategoriesViewModel, dragSessionReturn: CategoryReturn?) {
    setNames(followedCategoryIds, uiState(currentUiState).followedCategories.map(NewsCategory::id))
    replacement?.let { pending ->
        setLong(lastAppliedReplacementRevision, pending.revision)
        setReturn(lastConsumedReturn, dragSessionReturn)
        viewModel.consumeReplacement(pending.revision)
    }
}

/**
 * Writing to a snapshot map invalidates every reader, so identical bounds from a repeated layout
 * pass are not written again.
 */
internal fun captureFrame(slotBounds: SnapshotStateMap<String, CategoryBounds>, id: String, bounds: CategoryBounds) {
    if (slotBounds[id] != bounds) slotBounds[id] = bounds
}

/**
 * Starts a drag only when nothing is saving or loading, no drag or return exists, and the
 * category's own bounds were recorded. Slots are built in followed order from recorded bounds,
 * skipping ids not yet placed: followed [a, b] with a recorded free slot gives [Selected(a),
 * Selected(b), FreeSlot]. When the dragged card is followed, its own slot is among them.
 */
internal fun beginDrag(slotBounds: SnapshotStateMap<String, CategoryBounds>, haptics: HapticFeedback, currentUiState: State<CategoriesUiState>, drag: MutableState<CategoryDrag?>, dragReturn: MutableState<CategoryReturn?>, showsSlotHint: MutableState<Boolean>, selectionArea: MutableState<CategoryBounds?>, category: NewsCategory, reordering: Boolean) {
    if (uiState(currentUiState).isSaving || uiState(currentUiState).isLoading || dragValue(drag) != null || returnValue(dragReturn) != null) return
    val source = slotBounds[category.id] ?: return
    val slots = buildList {
        uiState(currentUiState).followedCategories.forEach { slotBounds[it.id]?.let { bounds -> add(CategoryDropSlot(CategoryDropTarget.Selected(it.id), bounds)) } }
        slotBounds[FreeSlotKey]?.takeIf { uiState(currentUiState).hasFreeSlot }?.let { add(CategoryDropSlot(CategoryDropTarget.FreeSlot, it)) }
    }
    // The frame starts at the source bounds, and the followed order and panel bounds are
    // snapshotted so later state changes do not move the drag's reference points; haptic feedback
    // fires last.
    setFlag(showsSlotHint, false); setDrag(drag, CategoryDrag(category, source, source, slots, boundsValue(selectionArea), uiState(currentUiState).followedCategories.map(NewsCategory::id), reordering)); haptics.performHapticFeedback(HapticFeedbackType.LongPress)
}

/**
 * Moves only while DRAGGING; deltas that arrive while saving, settling or removing are dropped. A
 * reordering drag asks selectedTarget, which also takes the panel bounds, and any other drag asks
 * target over the slots. Both use the overlap threshold in pixels.
 */
internal fun moveDrag(minOverlap: Float, drag: MutableState<CategoryDrag?>, delta: Offset) {
    dragValue(drag)?.takeIf { it.phase == DragPhase.DRAGGING }?.let { current ->
        val frame = current.frame.translated(delta.x, delta.y)
        setDrag(drag, current.copy(frame = frame, target = if (current.isReordering) CategoryDropPolicy.selectedTarget(frame, current.selectionArea, current.slots, minOverlap) else CategoryDropPolicy.target(frame, current.slots, minOverlap)))
    }
}

/**
 * Ends a drag only once: the phase turns to SAVING synchronously, so a second end or a cancel
 * returns early. A dismissed drag has no candidate and so no save, and it settles back to its
 * source. Otherwise the drag kind and target choose one view-model call, whose Deferred result
 * decides the landing.
 */
internal fun finishDrag(viewModel: CategoriesViewModel, scope: CoroutineScope, drag: MutableState<CategoryDrag?>, currentUiState: State<CategoriesUiState>, reducedMotion: Boolean, dismissed: Boolean) {
    val session = dragValue(drag)?.takeIf { it.phase == DragPhase.DRAGGING } ?: return
    val candidate = if (dismissed) null else session.target
    val previewIds = CategoryDropPolicy.reordered(session.originalIds, session.category.id, candidate)
    val save: Deferred<Boolean>? = when {
        candidate == null -> null
        // Dropping a followed card outside the panel unfollows it only when
        // hasReachedMinimumFollows is false; otherwise there is no save and the card flies back.
        session.isReordering && candidate == CategoryDropTarget.OutsideSelection -> if (!uiState(currentUiState).hasReachedMinimumFollows) viewModel.setFollowed(session.category.id, false) else null
        // A real reorder sends the dragged id's index in the preview: dragging a to a preview of
        // [b, a, c] calls moveCategory(a, 1).
        session.isReordering && previewIds != session.originalIds -> viewModel.moveCategory(session.category.id, previewIds.indexOf(session.category.id))
        // A reordering drag released where the order is unchanged has nothing to save.
        session.isReordering -> null
        // A non-reordering drag dropped on a followed slot calls replaceCategory with that slot's
        // id first and the dragged id second.
        candidate is CategoryDropTarget.Selected -> viewModel.replaceCategory(candidate.categoryId, session.category.id)
        // A drop on the free slot follows the dragged category.
        candidate == CategoryDropTarget.FreeSlot -> viewModel.setFollowed(session.category.id, true)
        else -> null
    }
    setDrag(drag, session.copy(target = candidate, phase = DragPhase.SAVING))
    scope.launch {
        // The kotlinx CancellationException is this same Java type. If the launched coroutine
        // itself was cancelled, ensureActive rethrows; if only the save's Deferred was cancelled,
        // the drop counts as not committed.
        val committed = try { save?.await() ?: false } catch (_: CancellationException) { currentCoroutineContext().ensureActive(); false }
        // Ignore the result if another drag has started or this one left the saving phase meanwhile.
        if (dragValue(drag)?.identity !== session.identity) return@launch
        if (dragValue(drag)?.phase != DragPhase.SAVING) return@launch
        // Only a committed unfollow fades out where it was released; every other result flies
        // somewhere.
        val releasedOutside = committed && candidate == CategoryDropTarget.OutsideSelection
        if (releasedOutside) {
            setDrag(drag, session.copy(target = candidate, phase = DragPhase.REMOVING))
        } else {
            // A committed drop flies to its target slot's recorded bounds, or to the source when
            // that slot is absent; an uncommitted one flies back to the source. Committing also
            // sets isReordering, which gives the overlay its compact look on landing.
            val releasedFrame = (if (committed) session.slots.firstOrNull { it.target == candidate }?.bounds else null) ?: session.source
            setDrag(drag, session.copy(frame = releasedFrame, target = if (committed) candidate else null, phase = DragPhase.SETTLING, isReordering = committed || session.isReordering))
        }
        // The delays cover the overlay animations: 250 ms for the removal fade, 500 ms for the 450
        // ms settle tween, and none with reduced motion, since the overlay then snaps.
        val duration = if (reducedMotion) 0L else if (releasedOutside) 250L else 500L
        delay(duration)
        // A newer drag may have replaced this one during the delay, so only the same session is
        // cleared.
        if (dragValue(drag)?.identity === session.identity) setDrag(drag, null)
    }
}

/**
 * Refreshes only when nothing is saving, no drag exists and no return is shown.
 */
private fun refreshIfIdle(lastConsumedReturn: CategoryReturn?, viewModel: CategoriesViewModel, currentUiState: State<CategoriesUiState>, drag: MutableState<CategoryDrag?>) { if (!uiState(currentUiState).isSaving && dragValue(drag) == null && lastConsumedReturn == null) viewModel.refresh() }

// Pull-to-refresh indicator placed just below the header.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.categoriesRefreshIndicator(
    pullRefreshState: PullToRefreshState,
    categoriesState: State<CategoriesUiState>,
    headerHeight: MutableState<Dp>
) {
    // Spins only for reloads after the first load, and sits 4.dp below the measured header.
    PullToRefreshDefaults.Indicator(
        state = pullRefreshState,
        isRefreshing = uiState(categoriesState).isLoading && uiState(categoriesState).isLoaded,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = dpValue(headerHeight) + 4.dp)
    )
}

/**
 * Builds the catalog: an error row, a spinner only before the first load, an empty message, then
 * for each section a heading followed by rows of three cards. User scrolling stops while a drag or
 * return exists.
 */
@Composable
private fun categoriesList(
    layer: GraphicsLayer,
    categoryReturn: CategoryReturn?,
    listState: LazyListState,
    categoriesState: State<CategoriesUiState>,
    russian: Boolean,
    model: CategoriesViewModel,
    sections: List<AvailableCategorySection>,
    density: Density,
    onCategoryClick: (NewsCategory) -> Unit,
    latestState: State<CategoriesUiState>,
    feedback: HapticFeedback,
    minOverlap: Float,
    coroutineScope: CoroutineScope,
    reducedMotion: Boolean,
    categoryDrag: MutableState<CategoryDrag?>,
    headerHeight: MutableState<Dp>,
    catalogFrames: SnapshotStateMap<String, CategoryBounds>,
    gestureEpoch: MutableIntState,
    frames: SnapshotStateMap<String, CategoryBounds>,
    returning: MutableState<CategoryReturn?>,
    showsSlotHint: MutableState<Boolean>,
    selectionArea: MutableState<CategoryBounds?>
) {
    LazyColumn(
        // The list is recorded into the layer so it can be reused while drawing drag effects.
        modifier = Modifier
            .fillMaxSize()
            .drawWithContent {
                // The list is re-recorded on every draw pass before being drawn from the layer, so
                // the layer given to FeedBackdrop holds the current frame.
                layer.record { this@drawWithContent.drawContent() }
                drawLayer(layer)
            }
            .testTag("categories.catalog"),
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = dpValue(headerHeight) + 24.dp,
            end = 16.dp,
            bottom = 32.dp
        ),
        userScrollEnabled = dragValue(categoryDrag) == null && categoryReturn == null
    ) {
        // Fixed keys keep each status row's identity as the other rows appear and disappear.
        if (uiState(categoriesState).error != null) {
            item(key = "error") {
                categoryErrorItem(russian, model, categoriesState)
            }
        }
        // Only the first load shows a spinner here; later loads use the pull-to-refresh indicator.
        if (!uiState(categoriesState).isLoaded && uiState(categoriesState).isLoading) {
            item(key = "loading") {
                CircularProgressIndicator()
            }
        }
        // The empty message checks availableCategories, while the rows come from the sections
        // parameter.
        if (uiState(categoriesState).isLoaded && uiState(categoriesState).availableCategories.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = if (russian) "Доступных категорий пока нет." else "No categories available yet.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = CategoriesSecondary
                )
            }
        }
        // A section without a group uses "other" in its keys and test tags and a localized "Other"
        // heading.
        sections.forEachIndexed { index, section ->
            val groupId = section.group?.id ?: "other"
            item(key = "group-heading.$groupId", contentType = "group-heading") {
                Text(
                    text = section.group?.name ?: if (russian) "Остальное" else "Other",
                    modifier = Modifier
                        .padding(top = if (index == 0) 0.dp else 24.dp, bottom = 14.dp)
                        .height(with(density) { 17.sp.toDp() })
                        .semantics { heading() }
                        .testTag("categories.group.$groupId"),
                    color = CategoriesSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
            // Categories are laid out three per row.
            val rows = section.categories.chunked(3)
            // CatalogCategoryRow is called once per section and returns the row content, which
            // each lazy item then invokes with its item scope and row index.
            val rowContent = CatalogCategoryRow(
                items = rows,
                visibleReturn = categoryReturn,
                ru = russian,
                onOpenCategory = onCategoryClick,
                latestUiState = latestState,
                haptics = feedback,
                minOverlap = minOverlap,
                viewModel = model,
                scope = coroutineScope,
                reducedMotion = reducedMotion,
                dragState = categoryDrag,
                catalogFrames = catalogFrames,
                categoriesState = categoriesState,
                gestureEpochState = gestureEpoch,
                frames = frames,
                returningState = returning,
                showsSlotHintState = showsSlotHint,
                selectionAreaState = selectionArea
            )
            // Each row's key joins its ids, so a row whose membership changes becomes a new item:
            // group tech holding a, b and c gives "group-row.tech.a, b, c".
            itemsIndexed(
                items = rows,
                key = { _, row -> "group-row.$groupId." + row.joinToString { it.id } }
            ) { index, _ ->
                rowContent(this, index)
            }
        }
    }
}

/**
 * A grid variant: followed categories fill five cells per row, with the free slot in the next
 * cell. In an IDE layout preview nothing loads and animations snap.
 */
@Composable
fun CategoriesScreen(
    model: CategoriesViewModel,
    onCategoryAction: (NewsCategory) -> Unit,
) {
    val state = model.state.collectAsState()
    val uiState by state
    var showRu by remember { mutableStateOf(false) }
    // View.isInEditMode is true inside IDE layout previews.
    val instant = LocalView.current.isInEditMode
    // Russian text is used when showRu is set or the device locale's language is ru.
    val russianLocale = showRu || Locale.getDefault().language.equals("ru", ignoreCase = true)
    val scope = rememberCoroutineScope()
    val dragActive = remember { mutableStateOf(false) }
    val drag = remember { mutableStateOf<CategoryDrag?>(null) }
    var dragState by drag
    var dragInsertIndex by remember { mutableIntStateOf(0) }
    val frames = remember { mutableStateMapOf<String, CategoryBounds>() }
    var dropHighlight by remember { mutableStateOf(false) }
    var freeSlotMenuOpen by remember { mutableStateOf(false) }
    var dropPending by remember { mutableStateOf(false) }
    val feedback = LocalHapticFeedback.current
    // While a return is provided here, the outgoing category is left out of the grid, dragging is
    // off and taps are ignored.
    val returnTo = LocalCategoryReturn.current

    // Loads once per model with the language and subscription already in state; skipped in edit
    // mode.
    LaunchedEffect(model, instant) {
        if (!instant) model.load(uiState.language, uiState.subscription)
    }
    // Recomputed when the followed list or the return changes; a return's outgoing category is
    // filtered out when it is still followed.
    val categories = remember(uiState.followedCategories, returnTo) {
        returnTo?.let { `return` ->
            val selected = uiState.followedCategories.any { it.id == `return`.replacement.outgoing.id }
            if (selected) uiState.followedCategories.filter { it.id != `return`.replacement.outgoing.id }
            else uiState.followedCategories
        } ?: uiState.followedCategories
    }
    // Rebuilt from categories whenever they change; each card's grid position comes from its index
    // here, and drags snapshot it as originalIds.
    val order = remember(categories) { categories.map { it.id }.toMutableStateList() }
    val slotSize = 58.dp
    val slotSpacing = 10.dp
    val minOverlap = 30.dp
    // 30.dp of overlap in pixels, the threshold moveDrag uses on this screen.
    val minOverlapPx = with(LocalDensity.current) { minOverlap.toPx() }
    // Cards tilt by 10 degrees, alternating direction with the index.
    val rotation = 10f
    // Five cells per row; the free slot takes the cell after the last category.
    val rows = (categories.size + (if (uiState.hasFreeSlot) 1 else 0) + 4) / 5

    Box(
        modifier = Modifier
            .testTag("categories.screen")
            .fillMaxSize()
            .background(Color(0xFFFCFCFC))
            .safeDrawingPadding(),
    ) {
        // The scroll region leaves 56.dp above and 110.dp below, and the horizontal padding is
        // applied inside the scroll, so maxWidth already excludes it.
        BoxWithConstraints(
            modifier = Modifier
                .testTag("categories.contentScroll")
                .fillMaxSize()
                .padding(top = 56.dp, bottom = 110.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            // Each of the five cells gets an equal share after four 10.dp gaps: a maxWidth of
            // 400.dp gives (400 − 40) / 5 = 72.dp cells.
            val boxWidth = (maxWidth - 40.dp) / 5f
            // Cards never exceed 58.dp and are centred in wider cells: a 72.dp cell holds a 58.dp
            // card offset by (72 − 58) / 2 = 7.dp.
            val slotWidth = boxWidth.coerceAtMost(slotSize)
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(slotSize * rows + slotSpacing * (rows - 1)),
                contentAlignment = Alignment.TopStart
            ) {
                for (category in categories) {
                    key(category.id) {
                        val index = order.indexOf(category.id)
                        // Index 6 lands in column 1, row 1: x = (72 + 10) × 1 + 7 = 89.dp, and
                        // below, y = (58 + 10) × 1 = 68.dp.
                        val columnTarget = (boxWidth + slotSpacing) * (index % 5) + (boxWidth - slotWidth)/2f
                        // An index change slides the card over 180 ms; in edit mode it jumps.
                        val offsetX by animateDpAsState(
                            targetValue = columnTarget,
                            animationSpec = if (instant) snap() else tween(180),
                            label = "selected category x"
                        )
                        val rowIndex = (slotSize + slotSpacing) * (index / 5)
                        val offsetY by animateDpAsState(
                            targetValue = rowIndex,
                            animationSpec = if (instant) snap() else tween(180),
                            label = "selected category y"
                        )
                        // The dragged card is hidden in place while its drag exists.
                        val isDragged = dragState?.category?.id == category.id

                        // Drags here carry no drop slots or panel bounds and snapshot the current
                        // grid order; moves and ends go through moveDrag and finishDrag, with the
                        // edit-mode flag passed as reducedMotion, so a preview clears a finished
                        // drag without waiting.
                        DraggableCategory(
                            category = category,
                            selected = true,
                            size = slotSize,
                            canDrag = !uiState.isSaving && !uiState.isLoading && returnTo == null,
                            epoch = dragInsertIndex,
                            modifier = Modifier
                                .offset(
                                    x = offsetX,
                                    y = offsetY,
                                )
                                .width(slotWidth)
                                .graphicsLayer {
                                    // Even indices tilt +10 degrees and odd ones −10.
                                    rotationZ = rotation * if (index % 2 == 0) 1 else -1
                                    if (isDragged) alpha = 0f
                                }
                                .onGloballyPositioned {
                                    captureFrame(frames, category.id, it.boundsInRoot().toCategoryBounds())
                                }
                                .testTag("categories.selected.${category.id}"),
                            locked = false,
                            ru = russianLocale,
                            onClick = {
                                if (returnTo == null && (dragState == null || category.id != dragState!!.category.id)) {
                                    // Taps open the category except during a return or on the card
                                    // being dragged.
                                    onCategoryAction(category)
                                }
                            },
                            onStart = {
                                val bounds = frames[category.id] ?: return@DraggableCategory
                                dragState = CategoryDrag(
                                    category = category,
                                    source = bounds,
                                    frame = bounds,
                                    slots = emptyList(),
                                    selectionArea = null,
                                    originalIds = order.toList(),
                                    isReordering = true,
                                )
                                dragActive.value = true
                                dropHighlight = false
                                freeSlotMenuOpen = false
                                dropPending = false
                                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                            onMove = { moveDrag(minOverlapPx, drag, it) },
                            onEnd = {
                                finishDrag(model, scope, drag, state, instant, false)
                            },
                            onCancel = {
                                finishDrag(model, scope, drag, state, instant, true)
                            }
                        )
                    }
                }

                if (uiState.hasFreeSlot) {
                    // The free slot takes the cell right after the last category: with 7
                    // categories it is index 7, column 2 of row 1.
                    val index = categories.size
                    val columnTarget = (boxWidth + slotSpacing) * (index % 5) + (boxWidth - slotWidth)/2f
                    val rowIndex = (slotSize + slotSpacing) * (index / 5)

                    Box(
                        modifier = Modifier
                            .offset(
                                x = columnTarget,
                                y = rowIndex,
                            )
                            .width(slotWidth)
                            .height(slotSize)
                            .graphicsLayer {
                                // The slot tilts the same alternating way as the cards, by its
                                // index.
                                rotationZ = rotation * if (index % 2 == 0) 1 else -1
                            }
                            .onGloballyPositioned {
                                // captureFrame stores the slot only when its bounds changed.
                                captureFrame(frames, FreeSlotKey, it.boundsInRoot().toCategoryBounds())
                            }
                            .border(3.dp, Color(0xFFFFE2C2), RoundedCornerShape(16.dp))
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(
                                enabled = !uiState.isSaving && dragState == null && returnTo == null,
                                onClick = { freeSlotMenuOpen = true }
                            )
                            .testTag("categories.freeSlot"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = if (russianLocale) "Свободный слот для категории" else "Free category slot",
                            tint = Color(0xFFE9CDB6)
                        )
                        // Tapping the slot, which is allowed only when nothing is saving, dragging
                        // or returning, opens this menu holding a hint text; dismissing it closes
                        // the menu.
                        DropdownMenu(expanded = freeSlotMenuOpen, onDismissRequest = { freeSlotMenuOpen = false }) {
                            Text(
                                text = if (russianLocale) "Свободный слот для категории" else "Free category slot",
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                    .testTag("categories.freeSlot.hint"),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Forwards a tap only when no drag exists and no return is shown.
 */
private fun onCategoryTap(
    returning: CategoryReturn?,
    onClick: (NewsCategory) -> Unit,
    category: NewsCategory,
    dragState: MutableState<CategoryDrag?>
) {
    if (dragState.value == null && returning == null) {
        onClick(category)
    }
}

/**
 * Starts a reordering drag for a panel card by calling beginDrag with reordering set to true.
 */
private fun startDragOnHold(
    category: NewsCategory,
    slotBounds: SnapshotStateMap<String, CategoryBounds>,
    haptics: HapticFeedback,
    currentUiState: State<CategoriesUiState>,
    drag: MutableState<CategoryDrag?>,
    returning: MutableState<CategoryReturn?>,
    showsSlotHint: MutableState<Boolean>,
    selectionArea: MutableState<CategoryBounds?>
) {
    beginDrag(
        slotBounds,
        haptics,
        currentUiState,
        drag,
        returning,
        showsSlotHint,
        selectionArea,
        category,
        true
    )
}

// Neighbouring slots wiggle in opposite directions.
private fun wiggleRotation(angle: Float, index: Int, layer: GraphicsLayerScope) {
    // Index 0 gets +angle and index 1 gets −angle.
    layer.rotationZ = angle * if (index % 2 == 0) 1f else -1f
}

/**
 * Draws the outgoing category as a compact, icon-only card at its recorded panel bounds. It stays
 * opaque while WAITING, fades to 0 over fadeOutMillis once the phase moves on, and draws nothing
 * during FADING_IN.
 */
@Composable
private fun CategoryReturnOverlay(
    returning: CategoryReturn,
    origin: Offset,
    modifier: Modifier
) {
    val density = LocalDensity.current
    // Starting in WAITING, the first value is 1, so the overlay appears fully opaque.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (returning.phase == CategoryReturnPhase.WAITING) 1f else 0f,
        animationSpec = tween(durationMillis = CategoryReturnPolicy.fadeOutMillis),
        label = "category return fade out"
    )
    if (returning.phase == CategoryReturnPhase.FADING_IN) return

    // The card is placed at source minus origin: left 48 and top 300 with the screen at (0, 24)
    // land at (48, 276) px, truncated to whole pixels.
    val source = returning.source
    // Semantics are cleared down to a test tag, so accessibility services skip this copy.
    CategoryCard(
        category = returning.replacement.outgoing,
        selected = true,
        compact = true,
        iconOnly = true,
        neutralBackground = true,
        height = with(density) { source.height.toDp() },
        modifier = modifier
            .offset { IntOffset((source.left - origin.x).toInt(), (source.top - origin.y).toInt()) }
            .width(with(density) { source.width.toDp() })
            .graphicsLayer { alpha = overlayAlpha }
            .clearAndSetSemantics { testTag = "categories.return.overlay" },
    )
}

/**
 * Keeps the size as width and height rather than right and bottom edges.
 */
internal fun Rect.toCategoryBounds(): CategoryBounds = CategoryBounds(
    left = left,
    top = top,
    width = width,
    height = height,
)

/**
 * The angle swings linearly between −1.3 and 1.3 degrees, taking 140 ms each way, so one full
 * back-and-forth takes 280 ms.
 */
@Composable
private fun categorySlotWiggle(): Float {
    val wiggle = rememberInfiniteTransition(label = "category slots")
    val angle by wiggle.animateFloat(
        initialValue = -1.3f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 140, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "category slot wiggle"
    )
    return angle
}

/**
 * Wraps the callbacks in rememberUpdatedState so the gesture block, restarted only when its keys
 * change, always calls the newest ones. It owns the hold flag and its progress animation, and
 * gives everything below it a fixed 350 ms long-press timeout.
 */
@Composable
internal fun DraggableCategory(
    category: NewsCategory,
    selected: Boolean,
    size: Dp,
    canDrag: Boolean,
    epoch: Int,
    modifier: Modifier,
    locked: Boolean,
    ru: Boolean,
    onClick: () -> Unit,
    onStart: () -> Unit,
    onMove: (Offset) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit
) {
    val holding = remember {
        mutableStateOf(false)
    }
    // While holding, progress climbs from 0 to 1 linearly over 350 ms, the same length as the
    // long-press timeout; on release it drops to 0 at once.
    val holdProgress = animateFloatAsState(
        targetValue = if (holding.value) 1f else 0f,
        animationSpec = if (holding.value) {
            tween(
                durationMillis = 350,
                easing = LinearEasing
            )
        } else {
            snap(delayMillis = 0)
        },
        label = "category hold"
    )
    val rememberedOnStart = rememberUpdatedState(onStart)
    val rememberedOnMove = rememberUpdatedState(onMove)
    val rememberedOnEnd = rememberUpdatedState(onEnd)
    val rememberedOnCancel = rememberUpdatedState(onCancel)
    val configuration = LocalViewConfiguration.current
    // Same configuration, but with a fixed long-press timeout for starting a drag.
    val longPressConfiguration = remember(configuration) {
        // Every member other than the long-press timeout is delegated to the current
        // configuration.
        object : ViewConfiguration by configuration {
            override val longPressTimeoutMillis: Long = 350L
        }
    }
    // Gesture code below that reads the view configuration sees this timeout instead of the
    // platform one.
    CompositionLocalProvider(LocalViewConfiguration provides longPressConfiguration) {
        DraggableCategoryContent(
            modifier = modifier,
            cardHeight = size,
            category = category,
            isFollowing = selected,
            isRussian = ru,
            canDrag = canDrag,
            epoch = epoch,
            onStart = rememberedOnStart,
            onMove = rememberedOnMove,
            onEnd = rememberedOnEnd,
            onCancel = rememberedOnCancel,
            onClick = onClick,
            holding = holding,
            holdProgress = holdProgress,
            showLockIndicator = locked,
        )
    }
}

/**
 * Small accessors for the hold flag and the hold progress.
 */
private fun draggableCategoryLambda1(isDragging: MutableState<Boolean>): Boolean = isDragging.value

private fun draggableCategoryLambda2(
    isDragging: MutableState<Boolean>,
    value: Boolean
) {
    isDragging.value = value
}

private fun draggableCategoryLambda3(progress: State<Float>): Float = progress.value

/**
 * Lays out one draggable card: merged semantics, gesture detection, a click, a reveal driven by
 * hold progress, and an optional lock icon.
 */
@Composable
private fun DraggableCategoryContent(
    modifier: Modifier,
    cardHeight: Dp,
    category: NewsCategory,
    isFollowing: Boolean,
    isRussian: Boolean,
    canDrag: Boolean,
    epoch: Int,
    onStart: State<() -> Unit>,
    onMove: State<(Offset) -> Unit>,
    onEnd: State<() -> Unit>,
    onCancel: State<() -> Unit>,
    onClick: () -> Unit,
    holding: MutableState<Boolean>,
    holdProgress: State<Float>,
    showLockIndicator: Boolean
) {
    val cardModifier = modifier
        .height(cardHeight)
        .semantics(mergeDescendants = true) {
            contentDescription = category.name
            stateDescription = if (isFollowing) {
                if (isRussian) "Подписка оформлена" else "Following"
            } else {
                if (isRussian) "Без подписки" else "Not following"
            }
        }
    // A change of category.id, canDrag or epoch restarts the gesture block with the new values.
    val tapModifier = cardModifier
        // When dragging is off, no long-press drag is detected, but the click below still
        // works.
        .pointerInput(category.id, canDrag, epoch, block = CategoryDragHandler(canDrag, holding, onStart, onMove, onEnd, onCancel))
        .clickable(onClick = onClick)
    Box(
        modifier = tapModifier
    ) {
        CategoryCard(
            category,
            isFollowing,
            Modifier.fillMaxWidth(),
            isFollowing,
            isFollowing,
            cardHeight,
            if (isFollowing) 1f else 0.24f
        )
        // The overlay is drawn only over a card that is not followed and only once holdProgress is
        // above zero. A followed card never gets it.
        if (!isFollowing && draggableCategoryLambda3(holdProgress) > 0f) {
            CategoryCard(
                category = category,
                selected = true,
                modifier = Modifier
                    .fillMaxWidth()
                    // Shows only the bottom part of the selected copy, growing upward with the progress.
                    .drawWithContent {
                        // The clip starts at height × (1 − progress): a 120 px card at progress
                        // 0.25 shows its bottom 30 px, from y 90 down.
                        val revealTop = size.height * (1f - draggableCategoryLambda3(holdProgress))
                        clipRect(top = revealTop) {
                            this@drawWithContent.drawContent()
                        }
                    },
                height = cardHeight
            )
        }
        // The lock icon sits in the bottom-end corner with a 10.dp inset.
        if (showLockIndicator) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = if (isRussian) "Нужна подписка" else "Subscription required",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .size(16.dp),
                tint = Color.Black.copy(alpha = 0.55f)
            )
        }
    }
}

// Draws the dragged category card while it flies to its slot or is removed.
@Composable
private fun CategoryDragOverlay(
    drag: CategoryDrag,
    origin: Offset,
    reducedMotion: Boolean,
    modifier: Modifier
) {
    // Only a settle with motion allowed animates; every other change snaps, so during DRAGGING the
    // overlay follows the finger frame by frame.
    val settle = drag.phase == DragPhase.SETTLING && !reducedMotion
    val motion: FiniteAnimationSpec<Float> = if (settle) {
        tween(durationMillis = 450, easing = FastOutSlowInEasing)
    } else snap()
    // Offsets are relative to the screen Box, as in the return overlay.
    val x by animateFloatAsState(drag.frame.left - origin.x, motion, label = "category flight x")
    val y by animateFloatAsState(drag.frame.top - origin.y, motion, label = "category flight y")
    val width by animateFloatAsState(
        drag.frame.width,
        motion,
        label = "category flight width"
    )
    val height by animateFloatAsState(
        drag.frame.height,
        motion,
        label = "category flight height"
    )
    // && binds tighter than ||, so the card is compact for any reordering drag, or when settling
    // with landsCompact.
    val compactProgress by animateFloatAsState(
        if (drag.isReordering || drag.phase == DragPhase.SETTLING && drag.landsCompact) 1f else 0f,
        motion,
        label = "category flight compact"
    )
    // Fades out over 250 ms once REMOVING, matching finishDrag's 250 ms wait before clearing.
    val removalAlpha by animateFloatAsState(
        targetValue = if (drag.phase == DragPhase.REMOVING) 0f else 1f,
        animationSpec = if (reducedMotion) snap() else tween(
            durationMillis = 250,
            easing = LinearOutSlowInEasing
        ),
        label = "category removal"
    )
    // Built once per overlay; saturation 0.24 keeps about a quarter of the color.
    val washedFilter = remember {
        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.24f) })
    }
    // An offscreen layer lets the color filter apply to the finished drawing of the whole card.
    val washedLayer = rememberGraphicsLayer()
    // Dragging over the outside-selection target previews an unfollow with a washed-out card.
    val washedTarget = drag.target == CategoryDropTarget.OutsideSelection
    val density = LocalDensity.current
    // The offset lambda reads x and y during placement, so a moving card is re-placed each frame
    // without recomposing.
    val flightOffset: Density.() -> IntOffset = { IntOffset(x.toInt(), y.toInt()) }
    Box(
        modifier = modifier
            .offset(flightOffset)
            .size(
                width = with(density) {
                    width.toDp()
                },
                height = with(density) {
                    height.toDp()
                }
            )
            .graphicsLayer {
                alpha = removalAlpha
                // A 10.dp shadow follows a 20.dp rounded outline; clip is off, so children are not
                // cut to that shape.
                shadowElevation = 10.dp.toPx()
                shape = RoundedCornerShape(20.dp)
                clip = false
            }
            .drawWithContent {
                if (washedTarget) {
                    // Draw the card desaturated through an offscreen layer.
                    washedLayer.colorFilter = washedFilter
                    washedLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(washedLayer)
                } else {
                    drawContent()
                }
            }
            .clearAndSetSemantics { testTag = "categories.drag.overlay" },
        contentAlignment = Alignment.TopStart
    ) {
        // Both cards stack at TopStart and their alphas always sum to 1, so exactly one look shows
        // when compactProgress is 0 or 1.
        CategoryCard(
            category = drag.category,
            selected = true,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = 1f - compactProgress },
            height = with(density) { height.toDp() }
        )
        // The compact, icon-only copy fades in as the plain card above fades out.
        CategoryCard(
            category = drag.category,
            selected = true,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = compactProgress },
            iconOnly = true,
            compact = true,
            height = with(density) { height.toDp() }
        )
    }
}

/**
 * A status row with the error message and a Retry button; its precondition is a non-null
 * uiState.error, which categoriesList checks before adding it.
 */
@Composable
private fun LazyItemScope.categoryErrorItem(
    ru: Boolean,
    model: CategoriesViewModel,
    state: State<CategoriesUiState>,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    ) {
        val error: CategoriesError = uiState(state).error!!
        val errorText = categoryError(error, uiState(state), ru)
        Text(
            text = errorText,
            color = CategoriesSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("categories.error"),
        )
        // The method reference is remembered per model, so the button gets the same lambda across
        // recompositions; retry is disabled while saving.
        TextButton(
            onClick = remember(model) { model::refresh },
            enabled = !uiState(state).isSaving,
        ) {
            Text(text = if (ru) "Повторить" else "Retry")
        }
    }
}

// Stores the header's bottom edge, measured from the stored offset, as its height value.
private fun onHeaderPositioned(
    density: Density,
    offsetState: MutableState<Offset>,
    heightState: MutableState<Dp>,
    coordinates: LayoutCoordinates,
) {
    // For example, a header at y 80 px in root, a screen at y 0 and a height of 300 px give 380
    // px, which is 190.dp at density 2.
    setDp(
        heightState,
        with(density) {
            (
                coordinates.positionInRoot().y
                    - offsetValue(offsetState).y
                    + coordinates.size.height
                ).toDp()
        },
    )
}

/**
 * A missing minimum is printed as 0.
 */
private fun minimumMessage(state: CategoriesUiState, ru: Boolean): String =
    if (ru) "Минимальное количество выбранных категорий: ${state.minCategoryFollows ?: 0}."
    else "Minimum number of selected categories: ${state.minCategoryFollows ?: 0}."

private fun maximumMessage(ru: Boolean): String =
    if (ru) "Все доступные слоты заняты, можно только заменить уже выбранную категорию."
    else "All available slots are occupied. You can only replace a selected category."

/**
 * Maps each error kind to text in the chosen language; the when has no else branch, so every
 * CategoriesError value needs its own branch.
 */
private fun categoryError(error: CategoriesError, state: CategoriesUiState, ru: Boolean): String =
    when (error) {
        CategoriesError.LOADING -> if (ru) "Не удалось загрузить категории. Попробуйте ещё раз." else "Couldn’t load categories. Please try again."
        CategoriesError.UPDATING -> if (ru) "Не удалось изменить категории. Обновите список и попробуйте ещё раз." else "Could not update categories. Refresh the list and try again."
        CategoriesError.MINIMUM_FOLLOWS -> minimumMessage(state, ru)
        CategoriesError.MAXIMUM_FOLLOWS -> maximumMessage(ru)
    }
