/*
 * Immutable snapshot of one category drag: its source and current frame bounds, candidate drop
 * slots, chosen target and phase.
 */
package org.elderel.app.ui

import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryDropSlot
import org.elderel.app.categories.CategoryDropTarget
import org.elderel.app.data.NewsCategory

/**
 * landsCompact defaults to isReordering, and identity defaults to a fresh Object, so separately
 * built drags never compare equal while copy() keeps the same identity.
 */
internal data class CategoryDrag(
    val category: NewsCategory,
    val source: CategoryBounds,
    val frame: CategoryBounds,
    val slots: List<CategoryDropSlot>,
    val selectionArea: CategoryBounds?,
    val originalIds: List<String>,
    val isReordering: Boolean,
    val target: CategoryDropTarget? = null,
    val phase: DragPhase = DragPhase.DRAGGING,
    val landsCompact: Boolean = isReordering,
    val identity: Any = Object()
)
