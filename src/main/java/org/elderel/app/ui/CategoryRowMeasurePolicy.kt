/*
 * Lays out category cells by blending between a three-column grid and a single inline row, using
 * header.inlineProgress as the blend factor (0 is the grid, 1 is the row). The widths list needs
 * an entry for each measurable.
 */
package org.elderel.app.ui

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal class CategoryRowMeasurePolicy(
    private val viewport: Dp,
    private val header: FeedHeaderLayout,
    private val widths: List<Dp>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val spacing = 8.dp.roundToPx()
        // Three equal columns with two gaps. For example, a 344px viewport with 8px spacing gives
        // (344 - 16) / 3 = 109px per column, and the result is at least 1px.
        val gridWidth = ((viewport.roundToPx() - spacing * 2) / 3).coerceAtLeast(1)
        val rowHeight = header.categoryHeight.roundToPx()
        val progress = header.inlineProgress
        // Running left edge of the inline row. Each cell's width plus spacing is added after its
        // position is computed.
        var x = 0
        // Each cell blends between its 3-column grid position and its inline row position.
        val cells = measurables.indices.map { idx ->
            val width = widths[idx].roundToPx()
            val gridX = (idx % 3) * (gridWidth + spacing)
            val gridY = (idx / 3) * (rowHeight + spacing)
            Triple(
                (gridX + (x - gridX) * progress).toInt(),
                (gridY * (1f - progress)).toInt(),
                (gridWidth + (width - gridWidth) * progress).toInt().coerceAtLeast(1),
            ).also { x += width + spacing }
        }
        val placeables = measurables.mapIndexed { idx, measurable ->
            measurable.measure(Constraints.fixed(cells[idx].third, rowHeight))
        }
        // The width grows past the viewport when the inline row is longer than the viewport, so
        // the row can scroll.
        return layout(
            width = maxOf(viewport.roundToPx(), cells.maxOfOrNull { it.first + it.third } ?: 0),
            height = header.categoryGridHeight.roundToPx(),
        ) {
            placeables.forEachIndexed { idx, placeable ->
                placeable.placeRelative(cells[idx].first, cells[idx].second)
            }
        }
    }
}
