/*
 * Holds a two-coordinate point as a pair of floats.
 */
package org.elderel.app.categories

data class CategoryHeaderPoint(
    val x: Float,
    val y: Float
)
