package org.elderel.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import org.elderel.app.categories.CategoryBounds
import org.elderel.app.data.NewsCategory

private fun onCategoryTap(
    returning: CategoryReturn?,
    onClick: (NewsCategory) -> Unit,
    category: NewsCategory,
    dragState: MutableState<CategoryDrag?>
) {
    // Taps are ignored while a drag is in progress or a return overlay is still showing.
    if (dragState.value == null && returning == null) {
        onClick(category)
    }
}

private fun startDragOnHold(
    category: NewsCategory,
    categoryBounds: SnapshotStateMap<NewsCategory, CategoryBounds>,
    haptics: HapticFeedback,
    touchSlopPx: State<Float>,
    pointerDownRoot: MutableState<Offset?>,
    pendingPosition: MutableState<Offset?>,
    slotsWiggling: MutableState<Boolean>,
    dragState: MutableState<CategoryDrag?>
) {
    beginDrag(
        categoryBounds,
        haptics,
        touchSlopPx,
        pointerDownRoot,
        pendingPosition,
        slotsWiggling,
        dragState,
        category,
        true
    )
}

// Neighbouring slots wiggle in opposite directions.
private fun wiggleRotation(angle: Float, index: Int, layer: GraphicsLayerScope) {
    // For example, angle 1 gives 1 for index 2 and -1 for index 3.
    layer.rotationZ = angle * if (index % 2 == 0) 1f else -1f
}

@Composable
private fun CategoryReturnOverlay(
    returning: CategoryReturn,
    origin: Offset,
    modifier: Modifier
) {
    val density = LocalDensity.current
    // Called before the early return so the fade state survives the FADING_IN phase. Alpha stays 1
    // while WAITING and fades to 0 over 100 ms otherwise.
    val overlayAlpha by animateFloatAsState(
        targetValue = if (returning.phase == CategoryReturnPhase.WAITING) 1f else 0f,
        animationSpec = tween(durationMillis = 100),
        label = "category return fade out"
    )
    if (returning.phase == CategoryReturnPhase.FADING_IN) return

    val source = returning.source
    CategoryCard(
        category = returning.replacement.outgoing,
        isSelected = true,
        locked = true,
        ru = true,
        showRemove = true,
        size = with(density) { source.height.toDp() },
        modifyFun = modifier
            .offset { IntOffset((source.left - origin.x).toInt(), (source.top - origin.y).toInt()) }
            .width(with(density) { source.width.toDp() })
            .graphicsLayer { alpha = overlayAlpha }
            .clearAndSetSemantics { testTag = "categories.return.overlay" },
    )
}

private fun Rect.toCategoryBounds(): CategoryBounds = CategoryBounds(
    left = left,
    top = top,
    width = width,
    height = height,
)

@Composable
private fun categorySlotWiggle(): Float {
    val wiggle = rememberInfiniteTransition(label = "category slots")
    // Swings between -1.3 and 1.3 degrees, 140 ms each way, giving a full cycle of 280 ms.
    val angle by wiggle.animateFloat(
        initialValue = -1.3f,
        targetValue = 1.3f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 140, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "category slot wiggle"
    )
    return angle
}

@Composable
private fun DraggableCategory(
    category: NewsCategory,
    selected: Boolean,
    size: Dp,
    canDrag: Boolean,
    epoch: Int,
    modifier: Modifier,
    locked: Boolean,
    ru: Boolean,
    onClick: () -> Unit,
    onStart: () -> Unit,
    onMove: (Offset) -> Unit,
    onEnd: () -> Unit,
    onCancel: () -> Unit
) {
    val holding = remember {
        mutableStateOf(false)
    }
    // Fills from 0 to 1 over 350 ms, matching the long-press timeout below, so the hold indicator
    // completes when the drag starts. Releasing snaps it back to 0 at once.
    val holdProgress = animateFloatAsState(
        targetValue = if (holding.value) 1f else 0f,
        animationSpec = if (holding.value) {
            tween(
                durationMillis = 350,
                easing = LinearEasing
            )
        } else {
            snap(delayMillis = 0)
        },
        label = "category hold"
    )
    // The gesture handling can outlive a recomposition, so it reads the latest callbacks through
    // these states instead of capturing stale lambdas.
    val rememberedOnStart = rememberUpdatedState(onStart)
    val rememberedOnMove = rememberUpdatedState(onMove)
    val rememberedOnEnd = rememberUpdatedState(onEnd)
    val rememberedOnCancel = rememberUpdatedState(onCancel)
    val configuration = LocalViewConfiguration.current
    // Same configuration, but with a fixed long-press timeout for starting a drag.
    val value = remember(configuration) {
        object : ViewConfiguration by configuration {
            override val longPressTimeoutMillis: Long = 350L
        }
    }
    // The 350 ms timeout applies only inside the category body.
    CompositionLocalProvider(LocalViewConfiguration provides value) {
        draggableCategoryBody(
            modifier = modifier,
            size = size,
            category = category,
            selected = selected,
            ru = ru,
            canDrag = canDrag,
            epoch = epoch,
            onStart = rememberedOnStart,
            onMove = rememberedOnMove,
            onEnd = rememberedOnEnd,
            onCancel = rememberedOnCancel,
            onClick = onClick,
            holding = holding,
            holdProgress = holdProgress,
            locked = locked,
        )
    }
}
