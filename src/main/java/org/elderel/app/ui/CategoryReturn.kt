/*
 * Pairs a category replacement with the source bounds it returns from, starting in WAITING.
 */
package org.elderel.app.ui

import org.elderel.app.categories.CategoryBounds
import org.elderel.app.categories.CategoryReplacement

internal data class CategoryReturn(
    val replacement: CategoryReplacement,
    val source: CategoryBounds,
    val phase: CategoryReturnPhase = CategoryReturnPhase.WAITING
)
