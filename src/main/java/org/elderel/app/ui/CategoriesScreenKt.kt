package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.elderel.app.categories.CategoriesError
import org.elderel.app.categories.CategoriesViewModel

private val CategoriesSecondary = Color.Black.copy(alpha = 0.6f)

@Composable
private fun LazyItemScope.categoryErrorItem(
    ru: Boolean,
    model: CategoriesViewModel,
    state: State<CategoriesUiState>,
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    ) {
        // The !! throws when no error is set, so this item must only be composed while the state
        // holds an error.
        val error: CategoriesError = uiState(state).error!!
        val errorText = categoryError(error, uiState(state), ru)
        Text(
            text = errorText,
            color = CategoriesSecondary,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("categories.error"),
        )
        // remember(model) keeps one retry reference per model across recompositions, and retry
        // stays disabled while a save is in progress.
        TextButton(
            onClick = remember(model) { model::retry },
            enabled = !uiState(state).isSaving,
        ) {
            Text(text = if (ru) "Повторить" else "Retry")
        }
    }
}

// Stores the header's bottom edge, measured from the stored offset, as its width value.
private fun onHeaderPositioned(
    density: Density,
    offsetState: MutableState<Offset>,
    widthState: MutableState<Dp>,
    coordinates: LayoutCoordinates,
) {
    // Example: a root y of 300px, a stored offset y of 100px and a height of 50px give 250px,
    // which is 125.dp at density 2.
    setHeaderWidth(
        widthState,
        with(density) {
            (
                coordinates.positionInRoot().y
                    - offsetValue(offsetState).y
                    + coordinates.size.height
                ).toDp()
        },
    )
}
