package org.elderel.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun ArticleSkeleton(
    isActive: Boolean = true,
    paragraphCount: Int = 3,
    bodyLineCount: Int = 5,
    section: String = "article",
    modifier: Modifier = Modifier,
    isAttributionVisible: Boolean = true,
) {
    val reduceMotion = rememberReducedMotion()
    // The sweep runs linearly from -0.5 to 1.5 every 1600 ms. When inactive or under reduced
    // motion it stays at -1, below that range.
    val sweep = if (isActive && !reduceMotion) {
        // The transition is only remembered inside this branch, so turning isActive off and on
        // again restarts the sweep from -0.5.
        val transition = rememberInfiniteTransition("article shimmer")
        transition.animateFloat(
            initialValue = -0.5f,
            targetValue = 1.5f,
            animationSpec = infiniteRepeatable(animation = tween(1_600, easing = LinearEasing)),
            label = "sweep",
        ).value
    } else {
        -1f
    }
    val density = LocalDensity.current
    val fontScale = density.fontScale
    // Avatars stop growing at 1.5x while spacing and lines follow the full font scale. At
    // fontScale 2.0, spacing is 20.dp but avatars scale by 1.5.
    val avatarScale = fontScale.coerceAtMost(1.5f)
    val spacing = 10.dp * fontScale
    // Both attribution sections keep their natural width; every other section fills the available
    // width.
    val expandBody = section != "attribution" && section != "toolbarAttribution"
    // Keyed on the two inputs the semantics read, so the lambda is rebuilt only when one of them
    // changes.
    val sectionSemantics: SemanticsPropertyReceiver.() -> Unit = remember(section, isAttributionVisible) {
        {
            contentDescription = "Loading"
            // A hidden toolbar attribution is removed from the accessibility tree so "Loading" is
            // not announced for something off screen.
            if (section == "toolbarAttribution" && !isAttributionVisible) {
                hideFromAccessibility()
            }
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(spacing),
        modifier = modifier
            .then(if (expandBody) Modifier.fillMaxWidth() else Modifier)
            .semantics(properties = sectionSemantics)
            .testTag(if (section == "article") "feed.article.skeleton" else "feed.article.skeleton.$section"),
    ) {
        when (section) {
            "attribution" -> {
                articleSkeletonAttribution(avatarScale = avatarScale, shimmer = sweep)
            }

            "toolbarAttribution" -> {
                articleSkeletonAttribution(
                    avatarScale = avatarScale,
                    shimmer = sweep,
                    extraTranslation = 40.dp,
                    isVisible = isAttributionVisible,
                )
            }

            "messageHeader" -> {
                articleSkeletonMessageHeader(
                    avatarScale = avatarScale,
                    fontScale = fontScale,
                    shimmer = sweep,
                )
            }

            "authorName" -> {
                articleSkeletonLine(
                    fontScale,
                    sweep,
                    140.dp,
                    19.dp,
                )
            }

            "date" -> {
                articleSkeletonLine(
                    fontScale,
                    sweep,
                    100.dp,
                    20.dp,
                )
            }

            "body" -> {
                articleSkeletonBody(
                    fontScale = fontScale,
                    paragraphCount = paragraphCount,
                    bodyLineCount = bodyLineCount,
                    shimmer = sweep,
                )
            }

            "title" -> {
                articleSkeletonTitle(fontScale, sweep)
            }

            "footer" -> {
                BoxWithConstraints {
                    // Narrow space stacks the two attributions instead of placing them side by side.
                    val useColumn = maxWidth < 248.dp * fontScale
                    if (useColumn) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp * fontScale),
                        ) {
                            articleSkeletonFooterAttribution(fontScale, sweep)
                            articleSkeletonFooterAttribution(fontScale, sweep)
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(24.dp * fontScale),
                            verticalAlignment = Alignment.Top,
                        ) {
                            articleSkeletonFooterAttribution(fontScale, sweep)
                            articleSkeletonFooterAttribution(fontScale, sweep)
                        }
                    }
                }
            }

            else -> {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp * fontScale),
                ) {
                    articleSkeletonMessageHeader(avatarScale, fontScale, sweep)
                    articleSkeletonTitle(fontScale, sweep)
                }
                articleSkeletonBody(
                    fontScale = fontScale,
                    paragraphCount = paragraphCount,
                    bodyLineCount = bodyLineCount,
                    shimmer = sweep,
                )
            }
        }
    }
}
