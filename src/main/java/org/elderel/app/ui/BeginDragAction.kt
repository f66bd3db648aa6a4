package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.hapticfeedback.HapticFeedback
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.data.NewsCategory

/**
 * Starts a drag for this category by passing all the shared drag state to beginDrag.
 */
internal class BeginDragAction(
    private val category: NewsCategory,
    private val frames: SnapshotStateMap<String, CategoryBounds>,
    private val haptics: HapticFeedback,
    private val latestUiState: State<CategoriesUiState>,
    private val dragState: MutableState<CategoryDrag?>,
    private val returningState: MutableState<CategoryReturn?>,
    private val showsSlotHintState: MutableState<Boolean>,
    private val selectionAreaState: MutableState<CategoryBounds?>,
) : () -> Unit {
    override fun invoke() {
        // The UI state goes in as a State, so its value is read when the drag begins, not when
        // this action was created. reordering is always false from this entry point.
        beginDrag(
            category = category,
            slotBounds = frames,
            haptics = haptics,
            currentUiState = latestUiState,
            drag = dragState,
            dragReturn = returningState,
            showsSlotHint = showsSlotHintState,
            selectionArea = selectionAreaState,
            reordering = false,
        )
    }
}
