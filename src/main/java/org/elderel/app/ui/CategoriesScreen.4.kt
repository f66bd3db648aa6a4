package org.elderel.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.data.NewsCategory

@Composable
fun CategoriesScreen(
    model: CategoriesViewModel,
    onCategoryAction: (NewsCategory) -> Unit,
) {
    val uiState by model.uiState.collectAsState()
    var showRu by remember { mutableStateOf(false) }
    val instant = LocalView.current.isInEditMode
    // Russian text is used when it is forced or when the device's default language is Russian.
    val russianLocale = showRu || Locale.getDefault().language.equals("ru", ignoreCase = true)
    val scope = rememberCoroutineScope()
    val dragActive = remember { mutableStateOf(false) }
    var dragState by remember { mutableStateOf<CategoryDrag?>(null) }
    var dragInsertIndex by remember { mutableIntStateOf(0) }
    val frames = remember { mutableStateMapOf<String, CategoryBounds>() }
    var dropHighlight by remember { mutableStateOf(false) }
    var freeSlotMenuOpen by remember { mutableStateOf(false) }
    var dropPending by remember { mutableStateOf(false) }
    val feedback = LocalHapticFeedback.current
    val returnTo = LocalCategoryReturn.current

    // Data is not loaded in edit mode.
    LaunchedEffect(model, instant) {
        if (!instant) model.load()
    }
    // While a category return is in progress, the category being returned is left out of the grid.
    // Otherwise the list is shown unchanged.
    val categories = remember(uiState.displayedCategories, returnTo) {
        returnTo?.let { `return` ->
            val selected = uiState.displayedCategories.any { it.id == `return`.categoryId }
            if (selected) uiState.displayedCategories.filter { it.id != `return`.categoryId }
            else uiState.displayedCategories
        } ?: uiState.displayedCategories
    }
    // The slot order is rebuilt from scratch whenever the category list changes. Each category's
    // position comes from this list, not from `categories`.
    val order = remember(categories) { categories.map { it.id }.toMutableStateList() }
    val slotSize = 58.dp
    val slotSpacing = 10.dp
    val dragThreshold = 30.dp
    val rotation = 10f
    // Five cells per row; the free slot takes the cell after the last category.
    val rows = (categories.size + (if (uiState.hasFreeSlot) 1 else 0) + 4) / 5

    Box(
        modifier = Modifier
            .testTag("categories.screen")
            .fillMaxSize()
            .background(Color(0xFFFCFCFC))
            .safeDrawingPadding(),
    ) {
        BoxWithConstraints(
            modifier = Modifier
                .testTag("categories.contentScroll")
                .fillMaxSize()
                .padding(top = 56.dp, bottom = 110.dp)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp)
        ) {
            // The 40dp covers the four 10dp gaps between five cells. For example, a 360dp width
            // gives 64dp cells.
            val boxWidth = (maxWidth - 40.dp) / 5f
            // Tiles are at most 58dp wide and are centred in wider cells. For 64dp cells that
            // leaves a 3dp inset on each side.
            val slotWidth = boxWidth.coerceAtMost(slotSize)
            // The height fits every row plus the gaps between them. For example, two rows give 2 ×
            // 58 + 10 = 126dp.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(slotSize * rows + slotSpacing * (rows - 1)),
                contentAlignment = Alignment.TopStart
            ) {
                for (category in categories) {
                    key(category.id) {
                        val index = order.indexOf(category.id)
                        // Column is index % 5 and row is index / 5. For example, index 7 in 64dp
                        // cells lands at x = 74 × 2 + 3 = 151dp, y = 68dp.
                        val columnTarget = (boxWidth + slotSpacing) * (index % 5) + (boxWidth - slotWidth)/2f
                        val offsetX by animateDpAsState(
                            targetValue = columnTarget,
                            animationSpec = if (instant) snap() else tween(180),
                            label = "selected category x"
                        )
                        val rowIndex = (slotSize + slotSpacing) * (index / 5)
                        val offsetY by animateDpAsState(
                            targetValue = rowIndex,
                            animationSpec = if (instant) snap() else tween(180),
                            label = "selected category y"
                        )
                        val isDragged = dragState?.category?.id == category.id

                        DraggableCategory(
                            category = category,
                            selected = true,
                            slotSize = slotSize,
                            enabled = !uiState.isSaving && !uiState.isLoading && returnTo == null,
                            index = dragInsertIndex,
                            modifier = Modifier
                                .offset(
                                    x = offsetX,
                                    y = offsetY,
                                )
                                .width(slotWidth)
                                .graphicsLayer {
                                    // Tiles alternate ±10° tilt by slot parity, so reordering a
                                    // tile can flip its tilt.
                                    rotationZ = rotation * if (index % 2 == 0) 1 else -1
                                    // The dragged tile keeps its slot in the layout but is drawn
                                    // invisible.
                                    if (isDragged) alpha = 0f
                                }
                                .onGloballyPositioned {
                                    // Root-space bounds are recorded on every placement. A long
                                    // press before the first frame is recorded does nothing,
                                    // because no bounds exist to start the drag from.
                                    captureFrame(category.id, it.boundsInRoot().toCategoryBounds())
                                }
                                .testTag("categories.selected.${category.id}"),
                            animated = false,
                            russianLocale = russianLocale,
                            onClick = {
                                if (returnTo == null && (dragState == null || category.id != dragState!!.category.id)) {
                                    // Clicks are ignored while a return is pending and on the
                                    // category currently being dragged.
                                    onCategoryAction(category)
                                }
                            },
                            onLongClick = {
                                val bounds = frames[category.id] ?: return@DraggableCategory
                                dragState = CategoryDrag(
                                    category = category,
                                    bounds = bounds,
                                )
                                dragActive.value = true
                                dropHighlight = false
                                freeSlotMenuOpen = false
                                dropPending = false
                                feedback.performHapticFeedback(HapticFeedbackType.LongPress)
                            },
                            onDrag = ::updateDrag,
                            onDragEnd = {
                                finishDrag(false)
                            },
                            onDragCancel = {
                                finishDrag(true)
                            }
                        )
                    }
                }

                if (uiState.hasFreeSlot) {
                    // The free slot always takes the cell right after the last category. Its
                    // position ignores the drag order, so it does not animate.
                    val index = categories.size
                    val columnTarget = (boxWidth + slotSpacing) * (index % 5) + (boxWidth - slotWidth)/2f
                    val rowIndex = (slotSize + slotSpacing) * (index / 5)

                    // The free slot opens a hint menu on tap. This is blocked while saving, during
                    // a drag, or while a return is pending.
                    Box(
                        modifier = Modifier
                            .offset(
                                x = columnTarget,
                                y = rowIndex,
                            )
                            .width(slotWidth)
                            .height(slotSize)
                            .graphicsLayer {
                                rotationZ = rotation * if (index % 2 == 0) 1 else -1
                            }
                            .onGloballyPositioned {
                                // The free slot's bounds go into the same map as category bounds,
                                // under a fixed key that is not a category id.
                                captureFrame("__free_category_slot__", it.boundsInRoot().toCategoryBounds())
                            }
                            .border(3.dp, Color(0xFFFFE2C2), RoundedCornerShape(16.dp))
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(
                                enabled = !uiState.isSaving && dragState == null && returnTo == null,
                                onClick = { freeSlotMenuOpen = true }
                            )
                            .testTag("categories.freeSlot"),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Add,
                            contentDescription = if (russianLocale) "Свободный слот для категории" else "Free category slot",
                            tint = Color(0xFFE9CDB6)
                        )
                        DropdownMenu(expanded = freeSlotMenuOpen, onDismissRequest = { freeSlotMenuOpen = false }) {
                            Text(
                                text = if (russianLocale) "Свободный слот для категории" else "Free category slot",
                                modifier = Modifier
                                    .padding(horizontal = 16.dp, vertical = 8.dp)
                                    .testTag("categories.freeSlot.hint"),
                            )
                        }
                    }
                }
            }
        }
    }
}
