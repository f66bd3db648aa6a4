package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import org.elderel.app.categories.CategoriesUiState
import org.elderel.app.categories.CategoriesViewModel

/**
 * Ends a drag with dismissed set to true. Otherwise it matches FinishDragDefault.
 */
internal class FinishDragAlternate(
    private val viewModel: CategoriesViewModel,
    private val scope: CoroutineScope,
    private val dragDelegate: MutableState<CategoryDrag?>,
    private val latestStateDelegate: State<CategoriesUiState>,
    private val reducedMotion: Boolean,
) : () -> Unit {
    /**
     * reducedMotion is captured once. Latest UI state is read through its delegate when this is
     * invoked.
     */
    override fun invoke() {
        finishDrag(
            viewModel = viewModel,
            scope = scope,
            drag = dragDelegate,
            currentUiState = latestStateDelegate,
            reducedMotion = reducedMotion,
            dismissed = true,
        )
    }
}
