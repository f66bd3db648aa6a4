/*
 * Three kinds of pending category change: a follow toggle, an id swap, or a move to a position.
 */
package org.elderel.app.categories

sealed interface CategoriesMutation {
    data class Follow(val categoryId: String, val following: Boolean) : CategoriesMutation

    data class Replace(val outgoingId: String, val incomingId: String) : CategoriesMutation

    data class Reorder(val categoryId: String, val position: Int) : CategoriesMutation
}
