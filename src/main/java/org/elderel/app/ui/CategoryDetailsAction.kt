/*
 * Holds one category-details action's kind plus its enabled and loading flags.
 */
package org.elderel.app.ui

data class CategoryDetailsAction(
    val kind: CategoryDetailsActionKind,
    val enabled: Boolean,
    val loading: Boolean = false,
)
