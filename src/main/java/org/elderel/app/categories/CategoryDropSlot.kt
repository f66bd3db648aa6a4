/*
 * Pairs a drop target with the rectangle that accepts it.
 */
package org.elderel.app.categories

data class CategoryDropSlot(val target: CategoryDropTarget, val bounds: CategoryBounds)
