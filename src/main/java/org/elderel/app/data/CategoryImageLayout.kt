package org.elderel.app.data

/**
 * Artwork frame of a category card in dp; right and bottom are the distances from the card's
 * right and bottom edges to the frame.
 */
data class CategoryImageLayout(
    val width: Float,
    val height: Float,
    val right: Float,
    val bottom: Float
)
