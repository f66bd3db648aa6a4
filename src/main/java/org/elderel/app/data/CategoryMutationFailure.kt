/*
 * Reasons a CategoryMutationException gives for refusing a follow change.
 */
package org.elderel.app.data

enum class CategoryMutationFailure {
    INVALID_SELECTION,
    MAXIMUM_FOLLOWS_REACHED,
    MINIMUM_FOLLOWS_REACHED
}
