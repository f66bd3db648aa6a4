package org.elderel.app.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshDefaults
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import org.elderel.app.categories.AvailableCategorySection
import org.elderel.app.categories.CategoriesViewModel
import org.elderel.app.data.NewsCategory

private val CategoriesSecondary = Color.Black.copy(alpha = 0.6f)

// Pull-to-refresh indicator placed just below the header.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BoxScope.categoriesRefreshIndicator(
    pullRefreshState: PullToRefreshState,
    categoriesState: State<CategoriesUiState>,
    headerHeight: MutableState<Dp>
) {
    PullToRefreshDefaults.Indicator(
        state = pullRefreshState,
        isRefreshing = categoriesUiState(categoriesState).isLoading && categoriesUiState(categoriesState).isLoaded,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = topPadding(headerHeight) + 4.dp)
    )
}

/**
 * Renders status items (error, first-load spinner, empty notice), then each section as a heading
 * followed by rows of up to three categories.
 */
@Composable
private fun categoriesList(
    layer: GraphicsLayer,
    categoryReturn: CategoryReturn?,
    listState: LazyListState,
    categoriesState: State<CategoriesUiState>,
    russian: Boolean,
    model: CategoriesViewModel,
    sections: List<AvailableCategorySection>,
    density: Density,
    onCategoryClick: (NewsCategory) -> Unit,
    activeLabel: State<String?>,
    feedback: HapticFeedback,
    offsetFraction: Float,
    coroutineScope: CoroutineScope,
    isPremiumUnlocked: Boolean,
    categoryDrag: MutableState<CategoryDrag?>,
    headerHeight: MutableState<Dp>,
    rowPositions: SnapshotStateMap<String, Float>,
    draggedIndex: MutableIntState,
    columnPositions: SnapshotStateMap<String, Float>,
    activeCategories: MutableState<List<NewsCategory>?>,
    pendingUpdate: MutableState<Boolean>,
    delta: MutableState<Float>
) {
    // Scrolling is turned off while a category drag or a return is in progress, so the list cannot
    // move under the drag.
    LazyColumn(
        // The list is recorded into the layer so it can be reused while drawing drag effects.
        modifier = Modifier
            .fillMaxSize()
            .drawWithContent {
                // The content is re-recorded on every draw, so the layer always holds the current
                // frame of the list.
                layer.record { this@drawWithContent.drawContent() }
                // The layer is also drawn here, so the list stays visible on screen and is not
                // only recorded.
                drawLayer(layer)
            },
        state = listState,
        contentPadding = PaddingValues(
            start = 16.dp,
            top = topPadding(headerHeight) + 24.dp,
            end = 16.dp,
            bottom = 32.dp
        ),
        userScrollEnabled = categoryDrag(categoryDrag) == null && categoryReturn == null
    ) {
        // The error item does not depend on load state, so it can appear above categories that are
        // already loaded.
        if (categoriesUiState(categoriesState).error != null) {
            item(key = "error") {
                errorItem(russian, model, categoriesState)
            }
        }
        // This spinner appears only during the first load; once loaded, reloads use the pull
        // indicator.
        if (!categoriesUiState(categoriesState).isLoaded && categoriesUiState(categoriesState).isLoading) {
            item(key = "loading") {
                CircularProgressIndicator()
            }
        }
        // The empty notice needs a finished load, so it never shows while the first fetch is still
        // running.
        if (categoriesUiState(categoriesState).isLoaded && categoriesUiState(categoriesState).availableCategories.isEmpty()) {
            item(key = "empty") {
                Text(
                    text = if (russian) "Доступных категорий пока нет." else "No categories available yet.",
                    modifier = Modifier.padding(vertical = 16.dp),
                    color = CategoriesSecondary
                )
            }
        }
        sections.forEachIndexed { index, section ->
            val groupId = section.group?.id ?: "other"
            // Headings are keyed by group id, so a section with no group uses "other".
            item(key = "group-heading.$groupId", contentType = "group-heading") {
                // The height is fixed to the 17.sp line height, converted to dp, with font padding
                // off, so every heading has the same height.
                Text(
                    text = section.group?.name ?: if (russian) "Остальное" else "Other",
                    modifier = Modifier
                        .padding(top = if (index == 0) 0.dp else 24.dp, bottom = 14.dp)
                        .height(with(density) { 17.sp.toDp() })
                        .semantics { heading() }
                        .testTag("categories.group.$groupId"),
                    color = CategoriesSecondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.5.sp,
                    lineHeight = 17.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false))
                )
            }
            // Categories are laid out three per row.
            val rows = section.categories.chunked(3)
            // Row keys join the ids of their categories, so a row's key changes when its members
            // change. For example, seven categories give rows of 3, 3 and 1.
            itemsIndexed(
                items = rows,
                key = { _, row -> "group-row.$groupId." + row.joinToString { it.id } }
            ) { _, row ->
                CategoryGridRow(
                    row = row,
                    categoryReturn = categoryReturn,
                    russian = russian,
                    onCategoryClick = onCategoryClick,
                    activeLabel = activeLabel,
                    feedback = feedback,
                    offsetFraction = offsetFraction,
                    model = model,
                    coroutineScope = coroutineScope,
                    isPremiumUnlocked = isPremiumUnlocked,
                    categoryDrag = categoryDrag,
                    rowPositions = rowPositions,
                    categoriesState = categoriesState,
                    draggedIndex = draggedIndex,
                    columnPositions = columnPositions,
                    activeCategories = activeCategories,
                    pendingUpdate = pendingUpdate,
                    delta = delta
                )
            }
        }
    }
}
