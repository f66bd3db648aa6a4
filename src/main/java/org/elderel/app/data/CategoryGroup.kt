/*
 * Holds a category group's id, display name and ordering position.
 */
package org.elderel.app.data

data class CategoryGroup(
    val id: String,
    val name: String,
    val position: Int
)
