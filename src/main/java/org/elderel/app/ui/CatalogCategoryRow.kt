/*
 * Renders one row of the category catalog grid inside a lazy list as up to three equal-width
 * draggable tiles. One instance holds the shared drag, frame, return and UI state, and its invoke
 * operator is called for each row index, so all rows read and write the same state. Each tile
 * reports its layout bounds through a frame-capture callback and hides while dragged out of the
 * catalog. A tile also fades and unblurs back in when a return reaches its fade-in phase. Drag
 * callbacks are remembered action objects built from that shared state.
 */
package org.elderel.app.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryReturnPolicy
import org.elderel.app.data.NewsCategory

internal class CatalogCategoryRow(
    private val items: List<List<NewsCategory>>,
    private val visibleReturn: CategoryReturn?,
    private val ru: Boolean,
    private val onOpenCategory: (NewsCategory) -> Unit,
    private val latestUiState: State<CategoriesUiState>,
    private val haptics: HapticFeedback,
    private val minOverlap: Float,
    private val viewModel: CategoriesViewModel,
    private val scope: CoroutineScope,
    private val reducedMotion: Boolean,
    private val dragState: MutableState<CategoryDrag?>,
    private val catalogFrames: SnapshotStateMap<String, CategoryBounds>,
    private val categoriesState: State<CategoriesUiState>,
    private val gestureEpochState: MutableIntState,
    private val frames: SnapshotStateMap<String, CategoryBounds>,
    private val returningState: MutableState<CategoryReturn?>,
    private val showsSlotHintState: MutableState<Boolean>,
    private val selectionAreaState: MutableState<CategoryBounds?>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, rowIndex: Int) {
        // rowIndex must be a valid index into items, or this lookup throws.
        val rowModels = items[rowIndex]
        // The first row has no top padding and each later row gets 10.dp, matching the horizontal
        // gap between tiles.
        Row(
            modifier = Modifier.padding(top = if (rowIndex == 0) 0.dp else 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Keying each tile on category.id keeps its animation and remembered actions with the
            // same category when row contents shift.
            rowModels.forEach { category ->
                key(category.id) {
                    val drag = dragState.value
                    // True only while this category is dragged out of the catalog; a reordering
                    // drag of the same category does not hide the tile.
                    val isDraggingCatalog = drag != null && 
                        !drag.isReordering && 
                        drag.category.id == category.id
                    // Only the tile matching the return's outgoing category gets a value; every
                    // other tile gets null.
                    val itemReturn = visibleReturn?.takeIf {
                        it.replacement.outgoing.id == category.id
                    }
                    // Any return phase other than FADING_IN snaps progress to 0, hiding the tile
                    // at once; FADING_IN then tweens it to 1 over fadeInMillis. The blur follows
                    // it: progress 0.5 gives (1 - 0.5) * 8 = 4.dp, and progress 1 gives none.
                    val revealProgress by animateFloatAsState(
                        targetValue = if (itemReturn == null || 
                            itemReturn.phase == CategoryReturnPhase.FADING_IN) 1f else 0f,
                        animationSpec = if (itemReturn?.phase == 
                            CategoryReturnPhase.FADING_IN) tween(CategoryReturnPolicy.fadeInMillis) else snap(),
                        label = "category return reveal",
                    )
                    val catalogFrameEffect = remember(category) {
                        CategoryFrameDisposeEffect(catalogFrames, category)
                    }
                    // Keyed on the category id and the remembered effect object, so it restarts
                    // when either changes.
                    DisposableEffect(category.id, catalogFrameEffect)
                    // Any visible return blocks dragging for every tile, not only the returning
                    // one, as do saving, loading and a locked category.
                    val draggingEnabled = 
                        !categoriesState.value.isSaving && 
                        !categoriesState.value.isLoading &&
                        !categoriesState.value.isLocked(category) && 
                        visibleReturn == null
                    // Reading intValue here recomposes the tile whenever the gesture epoch
                    // changes.
                    val epoch = gestureEpochState.intValue
                    // Remembered per category, so onGloballyPositioned keeps the same callback
                    // until the category changes.
                    val frameCapture = remember(category) {
                        CategoryFrameCapture(category, catalogFrames, frames)
                    }
                    DraggableCategory(
                        modifier = Modifier.weight(1f)
                            .onGloballyPositioned(frameCapture)
                            // Hide the catalog copy while it is dragged out and fade it in on return.
                            .graphicsLayer { alpha = if (isDraggingCatalog) 0f else revealProgress }
                            .blur(((1f - revealProgress) * 8f).dp)
                            .testTag("categories.catalog.${category.id}"),
                        category = category,
                        selected = false,
                        size = 120.dp,
                        canDrag = draggingEnabled,
                        epoch = epoch,
                        locked = categoriesState.value.isLocked(category),
                        ru = ru,
                        onClick = remember(visibleReturn, onOpenCategory, category) {
                            // Rebuilt when visibleReturn changes, so a click sees the return that
                            // was showing at that composition.
                            CategoryReturnOpenAction(visibleReturn, onOpenCategory, category, dragState)
                        },
                        onStart = remember(latestUiState, haptics, category) {
                            // Only latestUiState, haptics and category are remember keys, although
                            // the action also gets the shared drag, return, hint and selection
                            // state.
                            BeginDragAction(
                                category, frames, haptics, latestUiState, dragState, 
                                returningState, showsSlotHintState, selectionAreaState,
                            )
                        },
                        onMove = remember(minOverlap) {
                            MoveDragAction(minOverlap, dragState)
                        },
                        onEnd = remember(latestUiState, viewModel, scope, reducedMotion) {
                            // End and cancel actions take the same inputs and keys.
                            EndDragAction(viewModel, scope, dragState, 
                                latestUiState, reducedMotion)
                        },
                        onCancel = remember(latestUiState, viewModel, scope, reducedMotion) {
                            CancelDragAction(viewModel, scope, dragState, 
                                latestUiState, reducedMotion)
                        },
                    )
                }
            }
            // Pad short rows so every catalog row keeps three equal columns.
            repeat(3 - rowModels.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
