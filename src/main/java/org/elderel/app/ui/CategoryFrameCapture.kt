/*
 * Records a category's bounds on each layout callback into two maps keyed by category id: into
 * frames through captureFrame, and directly into catalogFrames.
 */
package org.elderel.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.data.NewsCategory

internal class CategoryFrameCapture(
    private val category: NewsCategory,
    private val catalogFrames: SnapshotStateMap<String, CategoryBounds>,
    private val frames: SnapshotStateMap<String, CategoryBounds>,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // The bounds are in root coordinates, so entries from different rows share one coordinate
        // space.
        val bounds = coordinates.boundsInRoot().toCategoryBounds()
        captureFrame(frames, category.id, bounds)
        // A later layout of the same id overwrites the earlier entry.
        catalogFrames[category.id] = bounds
    }
}
