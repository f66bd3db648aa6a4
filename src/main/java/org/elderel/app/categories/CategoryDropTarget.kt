/*
 * Closed set of drop outcomes: a category id, a free slot, or outside the selection.
 */
package org.elderel.app.categories

sealed interface CategoryDropTarget {
    data class Selected(val categoryId: String) : CategoryDropTarget
    data object FreeSlot : CategoryDropTarget
    data object OutsideSelection : CategoryDropTarget
}
