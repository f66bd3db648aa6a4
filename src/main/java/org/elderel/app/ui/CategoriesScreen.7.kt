package org.elderel.app.ui

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import org.elderel.app.categories.CategoryDropTarget

// Draws the dragged category card while it flies to its slot or is removed.
@Composable
private fun CategoryDragOverlay(
    drag: CategoryDrag,
    origin: Offset,
    reducedMotion: Boolean,
    modifier: Modifier
) {
    // Animate only while settling with motion allowed; otherwise snap, so the overlay follows the
    // drag frame each frame without lagging behind it.
    val settle = drag.phase == DragPhase.SETTLING && !reducedMotion
    val motion: FiniteAnimationSpec<Float> = if (settle) {
        tween(durationMillis = 450, easing = FastOutSlowInEasing)
    } else snap()
    // Frame is relative to origin, so x and y are offsets within the overlay's parent.
    val x by animateFloatAsState(drag.frame.left - origin.x, motion, label = "category flight x")
    val y by animateFloatAsState(drag.frame.top - origin.y, motion, label = "category flight y")
    val width by animateFloatAsState(
        drag.frame.width,
        motion,
        label = "category flight width"
    )
    val height by animateFloatAsState(
        drag.frame.height,
        motion,
        label = "category flight height"
    )
    // Reaches 1 while reordering or when settling into a compact slot, cross-fading the full card
    // into the title-only one.
    val reorder by animateFloatAsState(
        if (drag.isReordering || drag.phase == DragPhase.SETTLING && drag.landsCompact) 1f else 0f,
        motion,
        label = "category flight compact"
    )
    // Uses its own spec rather than motion, so removal still fades while not settling; reduced
    // motion makes it vanish at once.
    val removalAlpha by animateFloatAsState(
        targetValue = if (drag.phase == DragPhase.REMOVING) 0f else 1f,
        animationSpec = if (reducedMotion) snap() else tween(
            durationMillis = 250,
            easing = LinearOutSlowInEasing
        ),
        label = "category removal"
    )
    // Remembered so the matrix is built once; saturation 0.24 keeps about a quarter of the colour.
    val washedFilter = remember {
        ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0.24f) })
    }
    val washedLayer = rememberGraphicsLayer()
    val washedTarget = drag.target == CategoryDropTarget.OutsideSelection
    val density = LocalDensity.current
    // Reading x and y inside this lambda defers them to placement, so flight updates move the box
    // without recomposing it; toInt truncates toward zero.
    val flightOffset: Density.() -> IntOffset = { IntOffset(x.toInt(), y.toInt()) }
    Box(
        modifier = modifier
            .offset(flightOffset)
            .size(
                width = with(density) {
                    width.toDp()
                },
                height = with(density) {
                    height.toDp()
                }
            )
            .graphicsLayer {
                alpha = removalAlpha
                shadowElevation = 10.dp.toPx()
                shape = RoundedCornerShape(20.dp)
                clip = false
            }
            .drawWithContent {
                // Only a drop outside the selection desaturates the card; other targets draw it
                // unchanged.
                if (washedTarget) {
                    // Draw the card desaturated through an offscreen layer.
                    washedLayer.colorFilter = washedFilter
                    record(washedLayer) { this@drawWithContent.drawContent() }
                    drawLayer(washedLayer)
                } else {
                    drawContent()
                }
            }
            .clearAndSetSemantics { testTag = "categories.drag.overlay" },
        contentAlignment = Alignment.TopStart
    ) {
        // Both cards stack at TopStart and their alphas always sum to 1, so exactly one look shows
        // when reorder is 0 or 1.
        CategoryCard(
            category = drag.category,
            selected = true,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = 1f - reorder },
            height = with(density) { height.toDp() }
        )
        CategoryCard(
            category = drag.category,
            selected = true,
            modifier = Modifier
                .fillMaxWidth()
                .graphicsLayer { alpha = reorder },
            hidden = true,
            titleOnly = true,
            height = with(density) { height.toDp() }
        )
    }
}
