package org.elderel.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.elderel.app.data.NewsCategory

private fun draggableCategoryLambda1(isDragging: MutableState<Boolean>): Boolean = isDragging.value

private fun draggableCategoryLambda2(
    isDragging: MutableState<Boolean>,
    value: Boolean
) {
    isDragging.value = value
}

@Composable
private fun draggableCategoryLambda9(
    modifier: Modifier,
    cardHeight: Dp,
    category: NewsCategory,
    isFollowing: Boolean,
    isRussian: Boolean,
    canToggle: Boolean,
    index: Int,
    offsetX: State<Float>,
    offsetY: State<Float>,
    widthPx: State<Float>,
    heightPx: State<Float>,
    onClick: () -> Unit,
    isDragging: MutableState<Boolean>,
    progress: State<Float>,
    showLockIndicator: Boolean
) {
    val cardModifier = modifier
        .height(cardHeight)
        .semantics(mergeDescendants = true) {
            contentDescription = category.name
            stateDescription = if (isFollowing) {
                if (isRussian) "Подписка оформлена" else "Following"
            } else {
                if (isRussian) "Без подписки" else "Not following"
            }
        }
    val tapModifier = cardModifier
        .pointerInput(category.id, canToggle, index) {
            // When toggling is off, no long-press drag is detected, but the click below still
            // works.
            if (!canToggle) return@pointerInput
            detectDragGesturesAfterLongPress(
                onDragStart = { draggableCategoryLambda2(isDragging, true) },
                onDragEnd = { draggableCategoryLambda2(isDragging, false) },
                onDragCancel = { draggableCategoryLambda2(isDragging, false) },
                onDrag = { change, _ -> change.consume() }
            )
        }
        .clickable(onClick = onClick)
    Box(
        modifier = tapModifier
    ) {
        CategoryCard(
            category,
            isFollowing,
            Modifier.fillMaxWidth(),
            isFollowing,
            isFollowing,
            cardHeight,
            if (isFollowing) 1f else 0.24f
        )
        // The overlay is drawn only over a card that is not followed and only once progress is
        // above zero. A followed card never gets it.
        if (!isFollowing && draggableCategoryLambda3(progress) > 0f) {
            CategoryCard(
                category = category,
                isFollowing = true,
                modifier = Modifier
                    .fillMaxWidth()
                    // Shows only the bottom part of the selected copy, growing upward with the progress.
                    .drawWithContent {
                        // With a 100px-tall card and progress 0.25, revealTop is 75px, so the
                        // bottom quarter of the followed copy shows. At progress 1 it is 0 and the
                        // whole copy shows.
                        val revealTop = size.height * (1f - draggableCategoryLambda3(progress))
                        clipRect(top = revealTop) {
                            this@drawWithContent.drawContent()
                        }
                    },
                cardHeight = cardHeight
            )
        }
        // Box draws its children in order, so the lock goes last to sit above both card layers.
        if (showLockIndicator) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = if (isRussian) "Нужна подписка" else "Subscription required",
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(10.dp)
                    .size(16.dp),
                tint = Color.Black.copy(alpha = 0.55f)
            )
        }
    }
}
