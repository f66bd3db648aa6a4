package org.elderel.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elderel.app.data.Author
import org.elderel.app.feed.FeedUiState

@Composable
private fun AuthorAvatar(
    author: Author,
    particles: AllAuthorsParticleState,
    size: Dp,
    selected: Boolean,
    isExpanded: Boolean,
    showsSelectionOutline: Boolean = true,
) {
    // This fixed id marks the combined all-authors entry, which draws particles instead of a
    // portrait.
    val isAllAuthorsAvatar = author.id == "10000000-0000-0000-0000-000000000000"
    val fill = if (selected) FeedBlue else Color(0xFFE0E0E0)
    Box(
        modifier = Modifier
            .size(size)
            .then(
                when {
                    // The gradient runs between the circle's edge points at 45° and 225°.
                    // 0.1464466 is 0.5 − 0.5·cos 45°, so on a 48px box it goes from (7.0, 41.0) to
                    // (41.0, 7.0).
                    isAllAuthorsAvatar && isExpanded -> Modifier.drawBehind {
                        // Diagonal gradient from transparent (bottom left) to the fill colour (top right).
                        drawCircle(
                            brush = Brush.linearGradient(
                                colors = listOf(fill.copy(alpha = 0f), fill),
                                start = Offset(this.size.width * 0.1464466f, this.size.height * 0.8535534f),
                                end = Offset(this.size.width * 0.8535534f, this.size.height * 0.1464466f),
                            ),
                        )
                    }
                    // When collapsed, the all-authors avatar has no background, so only its
                    // particles show.
                    isAllAuthorsAvatar -> Modifier
                    else -> Modifier.background(fill, CircleShape)
                }
            )
            .then(
                if (selected && showsSelectionOutline) {
                    Modifier.drawBehind {
                        // Ring widths scale with the avatar relative to a 48dp base size.
                        val scale = this.size.minDimension / 48.dp.toPx()
                        val avatarRadius = this.size.minDimension / 2f
                        val outerWidth = 1.5f.dp.toPx() * scale
                        val innerWidth = 2.dp.toPx() * scale
                        // The stroke is centred on its radius, so adding half its width puts the
                        // blue ring just outside the white one. At 48dp (scale 1) the avatar edge
                        // is 24dp, white covers 24–26dp and blue covers 26–27.5dp.
                        drawCircle(
                            color = Color(0xFF2D62FF),
                            radius = avatarRadius + innerWidth + outerWidth / 2f,
                            style = Stroke(width = outerWidth),
                        )
                        // The white ring starts exactly at the avatar edge, leaving a gap between
                        // the portrait and the blue ring.
                        drawCircle(
                            color = Color.White,
                            radius = avatarRadius + innerWidth / 2f,
                            style = Stroke(width = innerWidth),
                        )
                    }
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isAllAuthorsAvatar) {
            AllAuthorsParticles(
                state = particles,
                size = size,
                showsShadow = !selected
            )
        } else {
            AuthorPortrait(
                assetName = author.imageAsset,
                size = size,
                showsShadow = !selected
            )
        }
    }
}

@Composable
private fun CategoryRow(
    state: FeedUiState,
    layout: FeedHeaderLayout,
    isActive: Boolean,
    select: (String) -> Unit
) {
    val density = LocalDensity.current
    val measurer = rememberTextMeasurer()
    // This style is used only to measure collapsed widths, so it must stay in step with the
    // rendered text's size and line height.
    val textStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        state.categories
            .forEachIndexed { index, category ->
                val isSelected = isActive && category == state.selectedCategory
                val detailWidth = categoryDetailWidth(index, layout)
                val collapsedWidth = collapsedCategoryWidth(
                    category = category,
                    index = index,
                    measurer = measurer,
                    textStyle = textStyle,
                    layout = layout,
                )
                AnimatedContent(
                    targetState = isSelected,
                    transitionSpec = {
                        categoryTransition(isExpanded = isActive)
                    },
                    contentAlignment = Alignment.CenterStart,
                    modifier = Modifier
                        .width(if (isSelected) detailWidth else collapsedWidth)
                        .pressScale(PressTargetScale, PressScaleDuration)
                        .wrapContentSize(Alignment.CenterStart)
                        .clickable { select(category) },
                    label = "CategoryMorph-$category",
                ) { selected ->
                    Text(
                        text = category,
                        style = TextStyle(
                            fontSize = 14.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.SemiBold,
                            lineHeight = 17.sp,
                        ),
                        color = when {
                            selected -> Color.White
                            isActive -> BrandText
                            else -> Color(0x99000000)
                        },
                        modifier = Modifier
                            .background(
                                if (selected) Color(0xFF0088FF) else Color.Transparent,
                                CircleShape
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        maxLines = 1,
                    )
                }
            }
    }
}
