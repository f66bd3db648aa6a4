package org.elderel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.coroutines.Continuation
import kotlin.math.ceil
import kotlin.math.roundToInt
import org.elderel.app.feed.FeedUiState

// Category row content, the feed divider, and the state setters and readers used by the feed screen.

@Composable
private fun BoxWithConstraintsScope.CategoryRow(
    state: FeedUiState,
    layout: FeedHeaderLayout,
    measurer: TextMeasurer,
    style: TextStyle,
    density: Density,
    z: Boolean,
    function: (String) -> Unit,
) {
    // Matches the 16 dp horizontal padding on each side.
    val contentWidth = maxWidth - 32.dp
    val scrollState = rememberScrollState(0)
    // Keyed on whether inlineProgress is exactly zero, so the collector restarts when the header
    // leaves or returns to that state; distinctUntilChanged then scrolls only when the fully
    // inline state flips.
    LaunchedEffect(layout.inlineProgress == 0f) {
        snapshotFlow(layout::inlineProgress)
            .map { it == 1f }
            .distinctUntilChanged()
            .collect { isInline ->
                if (isInline) {
                    // Fully inline opens the row a quarter of the way along, e.g. maxValue 400 px
                    // gives 100 px.
                    scrollState.scrollTo(
                        (scrollState.maxValue * 0.25f).roundToInt(),
                    )
                } else {
                    scrollState.scrollTo(0)
                }
            }
    }
    // Tile width: widest text line plus room for the artwork, both scaled with the category text.
    val tileWidths = state.catalog.categories.map { category ->
        val artworkRatio = rememberArtworkAspectRatio(category.imageAsset, category.imageAspectRatio)
        // The name may wrap to two lines within 92 dp scaled by categoryTextScale.
        val result = measurer.measure(
            text = category.compactName,
            style = style,
            maxLines = 2,
            constraints = Constraints(
                maxWidth = with(density) { (92.dp * layout.categoryTextScale).roundToPx() },
            ),
        )
        // A result with no lines gives null, treated as zero text width below.
        val maxLineWidth = (0 until result.lineCount).maxOfOrNull { line ->
            result.getLineRight(line) - result.getLineLeft(line)
        }
        // The text width is rounded up to whole pixels first; artwork ratio 1.5 at scale 1 adds
        // 1.5 * 20 + 30 = 60 dp.
        with(density) { ceil(maxLineWidth ?: 0f).toInt().toDp() } +
            (readArtworkRatio(artworkRatio) * 20f + 30f).dp * layout.categoryTextScale
    }
    // The row scrolls by hand only while fully inline; otherwise only the effect above moves it.
    Layout(
        modifier = Modifier
            .height(layout.categoryGridHeight)
            .horizontalScroll(scrollState, enabled = layout.inlineProgress == 1f)
            .padding(horizontal = 16.dp),
        content = {
            state.catalog.categories.forEach { category ->
                FeedCategorySlot(
                    category,
                    state.selectedCategory == category.id,
                    state.subscription,
                    layout,
                    z,
                    function,
                )
            }
        },
        measurePolicy = remember(contentWidth, layout, tileWidths) {
            // Rebuilt when the width list changes by value, since List equality compares elements.
            MeasurePolicy { measurables, constraints ->
                // Each tile gets its precomputed width; the row spans at least the content width.
                val placeables = measurables.mapIndexed { index, measurable ->
                    val tileWidth = tileWidths[index].roundToPx()
                    // Assumes measurables come in category order, one per category, so index
                    // matches tileWidths; the content block emits them that way.
                    measurable.measure(constraints.copy(minWidth = tileWidth, maxWidth = tileWidth))
                }
                // Tiles never shrink to fit; short rows widen to the content width, e.g. three 100
                // px tiles in 360 px give 360 with trailing space.
                val rowWidth = maxOf(placeables.sumOf { it.width }, contentWidth.roundToPx())
                // No categories gives a zero-height row.
                val rowHeight = placeables.maxOfOrNull { it.height } ?: 0
                // Qualified with this because the layout parameter shadows the MeasurePolicy
                // scope's layout function.
                this.layout(rowWidth, rowHeight) {
                    var x = 0
                    placeables.forEach { placeable ->
                        placeable.place(x, 0)
                        x += placeable.width
                    }
                }
            }
        },
    )
}

@Composable
fun FeedDivider() {
    Canvas(
        modifier = Modifier
            .fillMaxWidth()
            .height(feedDividerHeight),
    ) {
        val width = 33.4838f.dp.toPx()
        val height = 7.15944f.dp.toPx()
        val startX = center.x - width / 2f
        val startY = center.y - height / 2f
        val path = Path().apply {
            // Even points sit 4 dp lower than odd ones, so the line zigzags inside a box centred
            // on the canvas.
            floatArrayOf(0.758489f, 5.99826f, 11.7994f, 16.6649f, 22.4661f, 27.1445f, 32.7585f)
                .forEachIndexed { index, x ->
                    val pointX = startX + x.dp.toPx()
                    val pointY = startY + if (index % 2 == 0) 5.58473f.dp.toPx() else 1.58473f.dp.toPx()
                    if (index == 0) {
                        moveTo(pointX, pointY)
                    } else {
                        lineTo(pointX, pointY)
                    }
                }
        }
        drawPath(
            path = path,
            color = Color(0xFF250B00).copy(alpha = 0.2f),
            style = Stroke(width = 2.5f.dp.toPx()),
        )
    }
}

private fun storeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun storeFloatState(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun storeFloatState2(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

internal fun storeFloatState3(state: MutableFloatState, value: Float) {
    state.floatValue = value
}

private fun storeJob(state: MutableState<Job?>, value: Job?) {
    state.value = value
}

private fun storeListState(state: MutableState<LazyListState>, value: LazyListState) {
    state.value = value
}

private fun storeIntState2(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readUnitAction(state: State<() -> Unit>): () -> Unit =
    state.value

private fun readBoolean(state: State<Boolean>): Boolean =
    state.value

private fun readBooleanCallback(state: State<(Boolean) -> Unit>): (Boolean) -> Unit =
    state.value

internal fun readUnitAction2(state: State<() -> Unit>): () -> Unit =
    state.value

internal fun readUiState(state: State<FeedUiState>): FeedUiState =
    state.value

internal fun readBooleanProvider(state: State<() -> Boolean>): () -> Boolean =
    state.value

private fun readContinuationFunction(
    state: State<(Continuation<Boolean>) -> Any?>,
): (Continuation<Boolean>) -> Any? =
    state.value

private fun readLongCallback(state: State<(Long) -> Unit>): (Long) -> Unit =
    state.value

private fun storeString(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readArtworkRatio(state: State<Float>): Float =
    state.value
