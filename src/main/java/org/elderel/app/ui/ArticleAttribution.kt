/*
 * Draws an article's category badge and author portrait as overlapping circles in a row, each
 * ringed in white, labelled for accessibility and optionally shadowed. ArticleAttribution composes
 * whichever of the two the metadata holds, and gives each one the articleAttributionVisibility
 * animation plus the attributionShadow modifier. When both are present, the author animates first
 * and the category follows after a delay. The category artwork is sized and placed from its layout
 * values, scaled to the requested size.
 */
package org.elderel.app.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.elderel.app.feed.ArticleMetadata

@Composable
fun ArticleAttribution(
    articleId: String,
    metadata: ArticleMetadata,
    size: Dp,
    modifier: Modifier = Modifier,
    identifierPrefix: String = "feed.article",
    isVisible: Boolean = true,
    hasShadow: Boolean = false,
) {
    // The ring is a twentieth of the circle size, so a 56.dp circle gets a 2.8.dp ring.
    val borderWidth = size / 20f

    // The negative spacing makes the circles overlap by 8.dp, and the author portrait, composed
    // later, draws over the category badge.
    Row(
        modifier = modifier.semantics(mergeDescendants = false) {
            // The images stay in layout at zero alpha while hidden, so this also drops them from
            // the accessibility tree.
            if (!isVisible) {
                hideFromAccessibility()
            }
        },
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        metadata.category?.let { category ->
            val layout = category.compactImageLayout

            // The layout values are measured against a 56.dp badge, so a 28.dp badge gives a scale
            // of 0.5 and halves every offset and size.
            val scale = size.value / 56f

            Box(
                modifier = Modifier
                    .size(size)
                    .articleAttributionVisibility(
                        isVisible = isVisible,
                        index = if (metadata.author == null) 0 else 1,
                    )
                    .then(attributionShadow(hasShadow))
                    .semantics(mergeDescendants = false) {
                        contentDescription = category.name
                        role = Role.Image
                    }
                    .testTag("$identifierPrefix.category.$articleId")
                    .drawWithContent {
                        // The ring is drawn after the content so it lies over the artwork. A
                        // radius of half the width plus half the stroke keeps the whole stroke
                        // outside the circle: at 56.dp it spans 28 to 30.8.dp.
                        drawContent()

                        drawCircle(
                            color = Color.White,
                            radius = this.size.width / 2f + borderWidth.toPx() / 2f,
                            style = Stroke(
                                width = borderWidth.toPx(),
                            )
                        )
                    },
            ) {
                // Clipping happens here, inside the ring, so artwork that spills past the badge is
                // cut at the circle's edge.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape)
                        .background(
                            Brush.linearGradient(
                                colors = listOf(
                                    Color(0xFFFFE7D6),
                                    Color(0xFFFFE2C2),
                                ),
                            )
                        ),
                ) {
                    // The artwork is pinned to the bottom-right and pulled left and up by the
                    // scaled right and bottom values. The unbounded wrapContentSize lets
                    // requiredSize exceed the badge without being coerced back to it.
                    ArtworkImage(
                        imageAsset = category.imageAsset,
                        modifier = Modifier
                            .align(AbsoluteAlignment.BottomRight)
                            .absoluteOffset(
                                x = (-layout.right * scale).dp,
                                y = (-layout.bottom * scale).dp,
                            )
                            .wrapContentSize(
                                align = AbsoluteAlignment.BottomRight,
                                unbounded = true,
                            )
                            .requiredSize(
                                width = (layout.width * scale).dp,
                                height = (layout.height * scale).dp,
                            )
                            .testTag("$identifierPrefix.category.artwork.$articleId"),
                    )
                }
            }
        }

        metadata.author?.let { author ->
            AuthorPortrait(
                imageAsset = author.imageAsset,
                size = size,
                modifier = Modifier
                    .articleAttributionVisibility(isVisible = isVisible, index = 0)
                    .then(attributionShadow(hasShadow))
                    .background(Color(0xFFCBE3FF), CircleShape)
                    .drawBehind {
                        // The ring is drawn behind the portrait, but it stays visible because the
                        // stroke lies wholly outside the circle.
                        drawCircle(
                            color = Color.White,
                            radius = this.size.width / 2f + borderWidth.toPx() / 2f,
                            style = Stroke(
                                width = borderWidth.toPx(),
                            ),
                        )
                    }
                    .semantics(mergeDescendants = false) {
                        contentDescription = author.name
                        role = Role.Image
                    }
                    .testTag("$identifierPrefix.author.$articleId"),
            )
        }
    }
}

@Composable
fun Modifier.articleAttributionVisibility(
    isVisible: Boolean,
    index: Int,
): Modifier {
    val reducedMotion = rememberReducedMotion()

    // Progress runs from 0 when hidden to 1 when visible, and this modifier reads it on every
    // frame.
    val progress by animateFloatAsState(
        targetValue = if (isVisible) 1f else 0f,
        animationSpec = if (reducedMotion) {
            // Under reduced motion the change applies at once, with no tween.
            snap()
        } else {
            tween(
                durationMillis = 200,
                delayMillis = index * 100,
                easing = CubicBezierEasing(0.42f, 0f, 0.58f, 1f),
            )
        },
        label = "article attribution visibility",
    )

    // With reduced motion only the alpha fades; otherwise the item also scales up and slides down into place.
    return graphicsLayer {
        alpha = progress
        // Scale grows from 0.5 to 1. At progress 0.5 the scale is 0.75 and the item sits 8.dp
        // above its place.
        val scale = if (reducedMotion) 1f else 0.5f + progress * 0.5f
        scaleX = scale
        scaleY = scale
        translationY = if (reducedMotion) 0f else (-16.dp.toPx() * (1f - progress))
        // ModulateAlpha applies the alpha to each draw call instead of to an offscreen layer.
        compositingStrategy = CompositingStrategy.ModulateAlpha
    }
}

private fun attributionShadow(enabled: Boolean): Modifier {
    return if (enabled) {
        // clip = false leaves the white ring, which is drawn outside the circle, uncut by the
        // shadow's shape.
        Modifier.shadow(
            elevation = 2.dp,
            shape = CircleShape,
            clip = false,
            ambientColor = Color.Black.copy(alpha = 0.08f),
            spotColor = Color.Black.copy(alpha = 0.08f),
        )
    } else {
        // A bare Modifier makes the caller's then() a no-op when the shadow is off.
        Modifier
    }
}
