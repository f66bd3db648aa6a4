package org.elderel.app.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.elderel.app.categories.AvailableCategorySection
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryDropPolicy
import org.elderel.app.categories.CategoryDropSlot
import org.elderel.app.categories.CategoryDropTarget
import org.elderel.app.categories.CategoryReplacement
import org.elderel.app.data.NewsCategory

private fun sectionsValue(state: MutableState<List<AvailableCategorySection>>) = state.value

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
private fun returnValue(state: MutableState<CategoryReturn?>) = state.value
private fun longValue(state: MutableLongState) = state.longValue
private fun namesValue(state: MutableState<List<String>>) = state.value
internal fun intValue(state: MutableIntState) = state.intValue

private fun applyReplacement(replacement: CategoryReplacement?, lastAppliedReplacementRevision: MutableLongState, lastConsumedReturn: MutableState<CategoryReturn?>, followedCategoryIds: MutableState<List<String>>, currentUiState: State<CategoriesUiState>, viewModel: CategoriesViewModel, dragSessionReturn: CategoryReturn?) {
    // The followed ids are synced even when there is no pending replacement.
    setNames(followedCategoryIds, uiState(currentUiState).followedCategories.map(NewsCategory::id))
    replacement?.let { pending ->
        setLong(lastAppliedReplacementRevision, pending.revision)
        setReturn(lastConsumedReturn, dragSessionReturn)
        viewModel.consumeReplacement(pending.revision)
    }
}

internal fun captureFrame(slotBounds: SnapshotStateMap<String, CategoryBounds>, id: String, bounds: CategoryBounds) {
    // Writing only on change avoids needless snapshot invalidations.
    if (slotBounds[id] != bounds) slotBounds[id] = bounds
}

internal fun beginDrag(slotBounds: SnapshotStateMap<String, CategoryBounds>, haptics: HapticFeedback, currentUiState: State<CategoriesUiState>, drag: MutableState<CategoryDrag?>, dragReturn: MutableState<CategoryReturn?>, returnPending: MutableState<Boolean>, currentFrame: MutableState<CategoryBounds?>, category: NewsCategory, reordering: Boolean) {
    // A new drag is refused while saving or loading, or while an earlier drag or its return is
    // still in progress.
    if (currentUiState(currentUiState).isSaving || currentUiState(currentUiState).isLoading || dragValue(drag) != null || returnValue(dragReturn) != null) return
    val source = slotBounds[category.id] ?: return
    val slots = buildList {
        currentUiState(currentUiState).followedCategories.forEach { slotBounds[it.id]?.let { bounds -> add(CategoryDropSlot(CategoryDropTarget.Selected(it.id), bounds)) } }
        // The free slot is a drop target only when hasFreeSlot is true and its bounds have been
        // captured.
        slotBounds["__free_category_slot__"]?.takeIf { currentUiState(currentUiState).hasFreeSlot }?.let { add(CategoryDropSlot(CategoryDropTarget.FreeSlot, it)) }
    }
    // The followed ids are snapshotted here and serve as originalIds for the whole drag.
    setFlag(returnPending, false); setDrag(drag, CategoryDrag(category, source, source, slots, boundsValue(currentFrame), currentUiState(currentUiState).followedCategories.map(NewsCategory::id), reordering)); haptics.performHapticFeedback(HapticFeedbackType.LongPress)
}

internal fun moveDrag(dropMargin: Float, drag: MutableState<CategoryDrag?>, delta: Offset) {
    dragValue(drag)?.takeIf { it.phase == DragPhase.DRAGGING }?.let { current ->
        val frame = current.frame.translated(delta.x, delta.y)
        setDrag(drag, current.copy(frame = frame, target = if (current.isReordering) CategoryDropPolicy.selectedTarget(frame, current.selectionArea, current.slots, dropMargin) else CategoryDropPolicy.target(frame, current.slots, dropMargin)))
    }
}

internal fun finishDrag(viewModel: CategoriesViewModel, scope: CoroutineScope, drag: MutableState<CategoryDrag?>, currentUiState: State<CategoriesUiState>, reducedMotion: Boolean, dismissed: Boolean) {
    val session = dragValue(drag)?.takeIf { it.phase == DragPhase.DRAGGING } ?: return
    // A dismissed drag drops its target, so no save is started.
    val candidate = if (dismissed) null else session.target
    // The preview is computed against the ids captured at drag start, not the current list.
    val previewIds = CategoryDropPolicy.reordered(session.originalIds, session.category.id, candidate)
    val save: Deferred<Boolean>? = when {
        candidate == null -> null
        // The unfollow is requested only while hasReachedMinimumFollows is false. Otherwise
        // nothing is saved and the drag settles back.
        session.isReordering && candidate == CategoryDropTarget.OutsideSelection -> if (!currentUiState(currentUiState).hasReachedMinimumFollows) viewModel.setFollowed(session.category.id, false) else null
        session.isReordering && previewIds != session.originalIds -> viewModel.moveCategory(session.category.id, previewIds.indexOf(session.category.id))
        session.isReordering -> null
        candidate is CategoryDropTarget.Selected -> viewModel.replaceCategory(candidate.categoryId, session.category.id)
        candidate == CategoryDropTarget.FreeSlot -> viewModel.setFollowed(session.category.id, true)
        else -> null
    }
    // Switching to SAVING before anything suspends makes a repeated finish call return early and
    // makes moveDrag ignore further deltas.
    setDrag(drag, session.copy(target = candidate, phase = DragPhase.SAVING))
    scope.launch {
        // A cancelled save counts as not committed. ensureActive rethrows only when this coroutine
        // itself was cancelled, so cancelling the scope still stops the work.
        val committed = try { save?.await() ?: false } catch (_: CancellationException) { currentCoroutineContext().ensureActive(); false }
        // Ignore the result if another drag has started or this one left the saving phase meanwhile.
        if (dragValue(drag)?.identity !== session.identity) return@launch
        // Both checks run after the await, so a drag that was replaced or moved on meanwhile keeps
        // its own state.
        if (dragValue(drag)?.phase != DragPhase.SAVING) return@launch
        val releasedOutside = committed && candidate == CategoryDropTarget.OutsideSelection
        if (releasedOutside) {
            setDrag(drag, session.copy(target = candidate, phase = DragPhase.REMOVING))
        } else {
            // A failed, cancelled or absent save animates back to the source frame. A committed
            // one lands on the frame of the slot it targeted, falling back to the source if that
            // slot is gone.
            val releasedFrame = (if (committed) session.slots.firstOrNull { it.target == candidate }?.bounds else null) ?: session.source
            setDrag(drag, session.copy(frame = releasedFrame, target = if (committed) candidate else null, phase = DragPhase.SETTLING, isReordering = committed || session.isReordering))
        }
        // With reduced motion the drag clears at once. Otherwise removal takes 250 ms and settling
        // takes 500 ms.
        val duration = if (reducedMotion) 0L else if (releasedOutside) 250L else 500L
        delay(duration)
        // The same identity check is needed after the delay, so a drag started during the
        // animation is not cleared.
        if (dragValue(drag)?.identity === session.identity) setDrag(drag, null)
    }
}

/**
 * A refresh is skipped while a save, a drag or a consumed return is active.
 */
private fun refreshIfIdle(lastConsumedReturn: CategoryReturn?, viewModel: CategoriesViewModel, currentUiState: State<CategoriesUiState>, drag: MutableState<CategoryDrag?>) { if (!uiState(currentUiState).isSaving && dragValue(drag) == null && lastConsumedReturn == null) viewModel.refresh() }
