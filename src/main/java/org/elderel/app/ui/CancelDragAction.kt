package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoriesViewModel

/**
 * Ends a drag with dismissed set to true. Otherwise it matches EndDragAction.
 */
internal class CancelDragAction(
    private val viewModel: CategoriesViewModel,
    private val scope: CoroutineScope,
    private val dragState: MutableState<CategoryDrag?>,
    private val latestUiState: State<CategoriesUiState>,
    private val reducedMotion: Boolean,
) : () -> Unit {
    /**
     * reducedMotion is captured once. Latest UI state is read through latestUiState when this
     * is invoked.
     */
    override fun invoke() {
        finishDrag(
            viewModel = viewModel,
            scope = scope,
            drag = dragState,
            currentUiState = latestUiState,
            reducedMotion = reducedMotion,
            dismissed = true,
        )
    }
}
