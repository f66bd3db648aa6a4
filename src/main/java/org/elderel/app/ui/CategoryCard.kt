/*
 * Draws a category tile as a rounded, gradient-filled box whose artwork and label move between an
 * expanded layout and a compact one as a progress value runs from 0 to 1. Progress comes from
 * collapseProgress when given, otherwise from the compact flag. It drives the text position and
 * fades directly, while the artwork switches between two target frames and that switch is
 * animated. Both names are measured up front so that vertical centring can blend between their
 * heights.
 */
package org.elderel.app.ui

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.lerp
import androidx.compose.ui.unit.sp
import org.elderel.app.data.ALL_CATEGORIES_ID
import org.elderel.app.data.NewsCategory

@Composable
fun CategoryCard(
    category: NewsCategory,
    selected: Boolean,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
    iconOnly: Boolean = false,
    height: Dp = 120.dp,
    saturation: Float? = null,
    neutralBackground: Boolean = false,
    collapseProgress: Float? = null,
    inlineProgress: Float? = null,
) {
    val density = LocalDensity.current
    // In icon-only mode the scale follows tile height against 56 dp, so a 112 dp tile gives 2.
    // Otherwise it follows the text size setting: 14 sp converted to dp and divided by 14 gives 1
    // at default settings and grows as text is enlarged.
    val contentScaleFactor = if (iconOnly) {
        height.value / 56f
    } else {
        with(density) { 14.sp.toDp().value } / 14f
    }
    // An explicit collapseProgress takes precedence over compact, and either value is clamped, so
    // 1.4 becomes 1 and -0.2 becomes 0.
    val progress = (collapseProgress ?: if (compact) 1f else 0f).coerceIn(0f, 1f)
    val inlineProgressValue = inlineProgress ?: 0f
    val reducedMotion = rememberReducedMotion()
    // Keyed on category.id so a different category starts from its own initial choice; the start
    // threshold 0.5714286 lies inside the band used below.
    var compactArtwork by remember(category.id) {
        mutableStateOf(progress >= 0.5714286f)
    }
    // Switch the artwork with some hysteresis around the threshold so it doesn't flicker.
    LaunchedEffect(progress) {
        // Between 0.5535714 and 0.58928573 neither branch runs, so the previous choice is kept;
        // progress 0.57 leaves it unchanged whether reached from above or below.
        when {
            progress >= 0.58928573f ->
                compactArtwork = true
            progress <= 0.5535714f ->
                compactArtwork = false
        }
    }
    val artworkAspectRatio by rememberArtworkAspectRatio(
        imageAsset = category.imageAsset,
        fallback = category.imageAspectRatio,
    )
    val textStyle = TextStyle(
        fontSize = 14.sp,
        fontWeight = FontWeight.SemiBold,
        lineHeight = 17.sp,
        platformStyle = PlatformTextStyle(includeFontPadding = false),
    )
    val textMeasurer = rememberTextMeasurer()
    // Only icon-only tiles change radius, going from 24 dp at progress 0 to 16 dp at progress 1.
    val shape = RoundedCornerShape((24f - if (iconOnly) 8f * progress else 0f).dp)
    val activeTop = Color(0xFFFFE7D6)
    val activeBottom = Color(0xFFFFE2C2)
    val fallbackTop = Color(0xFFF5F5F5)
    val fallbackBottom = Color(0xFFE0E0E0)
    val gradientColors = if (selected && !neutralBackground) listOf(activeTop, activeBottom)
    else listOf(fallbackTop, fallbackBottom)
    // Both gradient stops fade together as inlineProgress rises; at 1 they are drawn at 0.65
    // alpha.
    val brush = Brush.linearGradient(
        gradientColors.map { it.copy(alpha = 1f - 0.35f * inlineProgressValue) },
    )
    BoxWithConstraints(modifier.height(height).clip(shape).background(brush)) {
        val artworkFrame = category.imageLayout
        val compactArtworkFrame = category.compactImageLayout
        // The floor of 0.01 keeps the division from blowing up, and the height is the largest that
        // fits the frame: an 80 by 60 frame with ratio 2 gives height min(60, 40) = 40 and width
        // 80.
        val aspectRatio = artworkAspectRatio.coerceAtLeast(0.01f)
        val artworkHeight = minOf(artworkFrame.height, artworkFrame.width / aspectRatio)
        val artworkWidth = artworkHeight * artworkAspectRatio
        // Icon-only artwork fits the compact frame and is then scaled; otherwise it fills a slot
        // 20 units high scaled with text size, so ratio 1.5 at scale 1 gives 30 by 20.
        val compactArtworkWidth = if (iconOnly) {
            minOf(compactArtworkFrame.width, compactArtworkFrame.height * artworkAspectRatio) * contentScaleFactor
        } else {
            20f * contentScaleFactor * artworkAspectRatio
        }
        val compactArtworkHeight = compactArtworkWidth / artworkAspectRatio.coerceAtLeast(0.01f)
        // Frame right and bottom are distances from the tile's right and bottom edges, and half
        // the artwork size is subtracted so the artwork is centred on the scaled frame centre.
        val compactLeft = if (iconOnly) {
            maxWidth.value - contentScaleFactor * (compactArtworkFrame.right + compactArtworkFrame.width / 2f) - compactArtworkWidth / 2f
        } else {
            10f * contentScaleFactor
        }
        val compactTop = if (iconOnly) {
            height.value - contentScaleFactor * (compactArtworkFrame.bottom + compactArtworkFrame.height / 2f) - compactArtworkHeight / 2f
        } else {
            (height.value - compactArtworkHeight) / 2f
        }
        // With reduced motion the four values jump to their targets; otherwise each animates over
        // 280 ms.
        val animationSpec = if (reducedMotion) snap<Dp>() else tween<Dp>(durationMillis = 280)
        val animatedArtworkWidth by animateDpAsState(
            targetValue = (if (compactArtwork) compactArtworkWidth else artworkWidth).dp,
            animationSpec = animationSpec,
            label = "category image width",
        )
        val animatedArtworkHeight by animateDpAsState(
            targetValue = (if (compactArtwork) compactArtworkHeight else artworkHeight).dp,
            animationSpec = animationSpec,
            label = "category image height",
        )
        // The expanded position centres the artwork on artworkFrame, measured from the right and
        // bottom edges, without the content scale used in the compact case.
        val animatedArtworkLeft by animateDpAsState(
            targetValue = (
                if (compactArtwork) compactLeft
                else maxWidth.value - artworkFrame.right - (artworkFrame.width + artworkWidth) / 2f
                ).dp,
            animationSpec = animationSpec,
            label = "category image x",
        )
        val animatedArtworkTop by animateDpAsState(
            targetValue = (
                if (compactArtwork) compactTop
                else height.value - artworkFrame.bottom - artworkFrame.height / 2f - artworkHeight / 2f
                ).dp,
            animationSpec = animationSpec,
            label = "category image y",
        )
        // The unbounded wrapContentSize lets requiredSize exceed the box during animation, so the
        // shape clips the overflow instead of the artwork being squeezed.
        ArtworkImage(
            imageAsset = category.imageAsset,
            modifier = Modifier
                .align(AbsoluteAlignment.TopLeft)
                .absoluteOffset(animatedArtworkLeft, animatedArtworkTop)
                .wrapContentSize(AbsoluteAlignment.TopLeft, unbounded = true)
                .requiredSize(animatedArtworkWidth, animatedArtworkHeight)
                .testTag("category.artwork.${category.id}"),
            saturation = saturation ?: if (selected) 1f else 0f,
            contentScale = if (category.id == ALL_CATEGORIES_ID) ContentScale.Crop else ContentScale.Fit,
        )
        // The left inset moves from 16 dp to just past the compact artwork; with scale 1 and
        // compact width 30 at progress 0.5 it is 16 + (44 - 16) * 0.5 = 30 dp.
        val textLeft = lerp(16.dp, (14f * contentScaleFactor + compactArtworkWidth).dp, progress)
        val textRight = lerp(8.dp, (contentScaleFactor * 16f).dp, progress)
        val textWidth = (maxWidth - textLeft - textRight).coerceAtLeast(1.dp)
        val expandedName = category.name
        val compactName = category.compactName
        // Only a fully collapsed tile caps the label at two lines, and measurement and drawing
        // both use this same cap.
        val measuredLines = if (progress != 1f) Int.MAX_VALUE else 2
        // Both names are measured at the same width so their heights can be blended: 34 px and 17
        // px at progress 0.5 give 25.5 px, which then sets how far textY moves from 16 dp toward
        // the vertical centre.
        val regularLayout = textMeasurer.measure(expandedName, textStyle, maxLines = measuredLines, constraints = Constraints(maxWidth = with(density) { textWidth.roundToPx() }))
        val compactLayout = textMeasurer.measure(compactName, textStyle, maxLines = measuredLines, constraints = Constraints(maxWidth = with(density) { textWidth.roundToPx() }))
        val expectedTextHeight = with(density) { (regularLayout.size.height + progress * (compactLayout.size.height - regularLayout.size.height)).toDp() }
        val textY = lerp(16.dp, (height - expectedTextHeight) / 2f, progress)
        // Icon-only labels fade over the first half of progress, so 0.25 gives 0.5, and from 0.5
        // onward they are invisible.
        val iconOnlyTextAlpha = if (iconOnly) (1f - 2f * progress).coerceAtLeast(0f) else 1f
        // When the names differ, this text fades out while the compact one fades in at the same
        // offset; when they match, only this text is drawn and it stays fully visible.
        Text(
            text = expandedName,
            modifier = Modifier
                .offset(textLeft, textY)
                .width(textWidth)
                .graphicsLayer { alpha = iconOnlyTextAlpha * if (compactName != category.name) 1f - progress else 1f },
            color = Color.Black.copy(alpha = if (selected) 1f else 0.9f),
            style = textStyle,
            maxLines = measuredLines,
        )
        if (compactName != expandedName) {
            Text(
                text = compactName,
                modifier = Modifier
                    .offset(textLeft, textY)
                    .width(textWidth)
                    .graphicsLayer { alpha = iconOnlyTextAlpha * progress },
                style = textStyle,
                maxLines = measuredLines,
            )
        }
    }
}
