package org.elderel.app.ui

import org.elderel.app.categories.CategoriesError
import org.elderel.app.categories.CategoriesUiState

/**
 * A null minCategoryFollows is shown as 0, so the message still renders when no minimum is known.
 */
private fun minimumMessage(state: CategoriesUiState, ru: Boolean): String =
    if (ru) "Минимальное количество выбранных категорий: ${state.minCategoryFollows ?: 0}."
    else "Minimum number of selected categories: ${state.minCategoryFollows ?: 0}."

private fun maximumMessage(ru: Boolean): String =
    if (ru) "Все доступные слоты заняты, можно только заменить уже выбранную категорию."
    else "All available slots are occupied. You can only replace a selected category."

/**
 * The when is used as a value, so every CategoriesError constant needs a branch; a new constant
 * won't compile until its text is added.
 */
private fun categoryError(error: CategoriesError, state: CategoriesUiState, ru: Boolean): String =
    when (error) {
        CategoriesError.LOADING -> if (ru) "Не удалось загрузить категории. Попробуйте ещё раз." else "Couldn’t load categories. Please try again."
        CategoriesError.UPDATING -> if (ru) "Не удалось изменить категории. Обновите список и попробуйте ещё раз." else "Could not update categories. Refresh the list and try again."
        CategoriesError.MINIMUM_FOLLOWS -> minimumMessage(state, ru)
        CategoriesError.MAXIMUM_FOLLOWS -> maximumMessage(ru)
    }
