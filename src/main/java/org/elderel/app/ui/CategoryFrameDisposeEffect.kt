/*
 * Builds the disposal result for a DisposableEffect, so that a category's entry leaves
 * catalogFrames when the effect is disposed, undoing the write made by CategoryFrameCapture.
 */
package org.elderel.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.data.NewsCategory

internal class CategoryFrameDisposeEffect(
    private val catalogFrames: SnapshotStateMap<String, CategoryBounds>,
    private val category: NewsCategory,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        object : DisposableEffectResult {
            override fun dispose() {
                // Only catalogFrames is cleared here; the frames map written through captureFrame
                // keeps its entry.
                catalogFrames.remove(category.id)
            }
        }
}
