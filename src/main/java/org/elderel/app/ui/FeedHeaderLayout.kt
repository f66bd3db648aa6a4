/*
 * Turns a collapse progress into header dimensions by scaling it into an offset in dp units, from
 * which separate eased factors drive the avatar shrink, the inline title switch and the heading
 * fade. Each size is interpolated between expanded and compact values and summed into totalHeight,
 * which is measured against a fixed expandedHeight. The composable wrapper converts sp typography
 * to dp with the current density before building the model.
 */
package org.elderel.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.max
import org.elderel.app.feed.HeaderScrollPolicy

// Чистая модель размеров шапки ленты в зависимости от прогресса сворачивания.
class FeedHeaderLayout(
    val progress: Float,
    expandedTitleLine: Dp,
    compactTitleLine: Dp,
    headingLine: Dp,
    val categoryTextScale: Float,
    categoryCount: Int = 3,
    reduceMotion: Boolean = false,
) {
    private val offset = progress * HeaderScrollPolicy.CompactOffsetDp
    private val shrinkProgress = if (reduceMotion) {
        if (offset >= HeaderScrollPolicy.TransitionOffsetDp) 1f else 0f
    } else {
        (offset / HeaderScrollPolicy.TransitionOffsetDp).coerceIn(0f, 1f)
    }
    /**
     * The inline switch starts at TransitionOffsetDp and completes 48 units later; the smoothstep
     * below maps a midpoint of 0.25 to 0.15625.
     */
    private val transition = ((offset - HeaderScrollPolicy.TransitionOffsetDp) / 48f).coerceIn(0f, 1f)
    // Smoothstep-сглаживание перехода; при reduceMotion — мгновенное переключение.
    val inlineProgress = if (reduceMotion) (if (offset >= HeaderScrollPolicy.CompactOffsetDp) 1f else 0f) else transition * transition * (3f - 2f * transition)
    private val headingTransition = (offset / 48f).coerceIn(0f, 1f)
    /**
     * The heading fades over the first 48 offset units; with reduceMotion it disappears at exactly
     * 48.
     */
    val headingOpacity = if (reduceMotion) (if (offset >= 48f) 0f else 1f) else 1f - headingTransition * headingTransition * (3f - 2f * headingTransition)
    val categoryProgress = if (reduceMotion) inlineProgress else progress

    val avatarSize = lerp(48.dp, 32.dp, shrinkProgress)
    val authorsHeight = (avatarSize + 16.dp) * (1f - inlineProgress)
    val titleHeight = lerp(maxOf(expandedTitleLine, 48.dp) + 32.dp, maxOf(compactTitleLine + 27.dp, 56.dp), inlineProgress)
    val titleFontSize = (40f - 16f * inlineProgress).sp
    val titleLineHeight = (48f - 19.2f * inlineProgress).sp
    val categoryHeadingHeight = (headingLine + 12.dp) * (1f - categoryProgress)
    val categoryPadding = 8.dp * (1f - inlineProgress)
    val categoryHeight = lerp(120.dp, 56.dp, categoryProgress) * categoryTextScale
    /**
     * Ceiling division by three: four categories give two rows, and max keeps one row even for
     * zero categories.
     */
    private val categoryRows = max(1, (categoryCount + 2) / 3)
    val categoryGridHeight = lerp(categoryRows * categoryHeight + 8.dp * (categoryRows - 1), categoryHeight, inlineProgress)
    val totalHeight = titleHeight + authorsHeight + categoryPadding * 2f + categoryHeadingHeight + categoryGridHeight
    /**
     * Equals totalHeight at progress 0: 64 is the 48 avatar plus 16, and the 16 after it is twice
     * the 8 category padding.
     */
    val expandedHeight = maxOf(expandedTitleLine, 48.dp) + 32.dp + 64.dp + 16.dp + headingLine + 12.dp +
        120.dp * categoryTextScale * categoryRows + 8.dp * (categoryRows - 1)
    /**
     * Subtracting the scrolled distance leaves only the height lost beyond what the scroll itself
     * covered.
     */
    val bottomCompensation = expandedHeight - totalHeight - HeaderScrollPolicy.CompactOffsetDp * progress.dp
}

@Composable
fun feedHeaderLayout(progress: Float, headingHeight: Dp, categoryCount: Int = 3, reduceMotion: Boolean = false): FeedHeaderLayout {
    val density = LocalDensity.current
    return with(density) {
        // 14.sp in dp divided by 14.dp gives the font scale as a ratio, so a 1.3 scale yields 1.3.
        FeedHeaderLayout(
            progress,
            48.sp.toDp(),
            29.sp.toDp(),
            headingHeight,
            14.sp.toDp() / 14.dp,
            categoryCount,
            reduceMotion,
        )
    }
}
