package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
private fun attribution(
    scale: Float,
    variance: Float,
    size: Dp = FeedArticleAttributionSize * scale,
    isVisible: Boolean = true,
) {
    // Negative spacing makes the two circles overlap.
    Row(
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
        verticalAlignment = Alignment.Top,
    ) {
        // In a Row the later child draws on top, so this box sits under the second one where they
        // overlap. The overlap stays 8 dp at every scale because that spacing is not multiplied by
        // scale.
        Box(
            modifier = Modifier
                .size(size)
                .articleAttributionVisibility(isVisible, 1)
                .clip(CircleShape)
                .skeletonFill(variance)
        )
        Box(
            modifier = Modifier
                .size(size)
                .articleAttributionVisibility(isVisible, 0)
                .clip(CircleShape)
                .skeletonFill(variance)
        )
    }
}

@Composable
private fun messageHeader(scale: Float, textScale: Float, variance: Float) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        attribution(scale = scale, isVisible = false, variance = variance)
        // weight(1f) gives the text column all the width left after the attribution and the scaled
        // gap.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp * textScale),
            horizontalAlignment = Alignment.Start,
        ) {
            // Gaps between text lines follow textScale, while the gap beside the attribution
            // follows scale.
            line(textScale, variance, 140.dp, 19.dp)
            line(textScale, variance, 120.dp, 18.dp)
        }
    }
}
