/*
 * Axis-aligned rectangle kept as left, top, width and height, with derived right and bottom edges
 * and shifted copies.
 */
package org.elderel.app.categories

data class CategoryBounds(
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
) {
    val right get() = left + width
    val bottom get() = top + height
    fun translated(dx: Float, dy: Float) = copy(left = left + dx, top = top + dy)
}
