/*
 * Calls viewModel.refresh each time this no-argument function object is invoked.
 */
package org.elderel.app.ui

import org.elderel.app.categories.CategoriesViewModel

private class CategoriesRefreshAction(
    private val viewModel: CategoriesViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
