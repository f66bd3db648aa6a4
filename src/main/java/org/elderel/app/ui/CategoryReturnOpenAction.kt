/*
 * Opens a category on tap, but only when no drag is active and visibleReturn was null when this
 * action was built.
 */
package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import org.elderel.app.data.NewsCategory

internal class CategoryReturnOpenAction(
    private val visibleReturn: CategoryReturn?,
    private val onOpenCategory: (NewsCategory) -> Unit,
    private val category: NewsCategory,
    private val dragState: MutableState<CategoryDrag?>,
) : () -> Unit {

    override fun invoke() {
        val drag by dragState
        // drag is read when the tap happens, while visibleReturn was fixed at construction.
        if (drag == null && visibleReturn == null) {
            onOpenCategory(category)
        }
    }
}
