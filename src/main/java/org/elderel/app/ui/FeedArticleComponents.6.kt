package org.elderel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Article skeleton placeholders: the shimmer fill, a single line, the title block and
// the body block.

// Paints the placeholder gradient and, while shimmer is at least -0.5, a moving white highlight band.
private fun Modifier.skeletonFill(shimmer: Float): Modifier {
    val base = Brush.linearGradient(
        colors = listOf(Color(0xFFE0DAD7), Color(0xFFE0E0E0))
    )
    return background(base)
        .drawWithContent {
            // Content is drawn first so the highlight lies on top of it.
            drawContent()
            if (shimmer >= -0.5f) {
                // The band spans half the width, centred at width * shimmer. At 0.5 it covers 0.25
                // to 0.75 of the width, and at -0.5 it lies wholly left of the box.
                drawRect(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color.Transparent,
                            Color.White.copy(alpha = 0.65f),
                            Color.Transparent
                        ),
                        start = Offset(x = size.width * (shimmer - 0.25f), y = 0f),
                        end = Offset(x = size.width * (shimmer + 0.25f), y = 0f)
                    )
                )
            }
        }
}

@Composable
private fun skeletonLine(
    scale: Float,
    shimmer: Float,
    fixedWidth: Dp? = null,
    height: Dp = 18.dp
) {
    Box(
        modifier = Modifier
            .then(if (fixedWidth != null) Modifier.widthIn(max = fixedWidth * scale) else Modifier)
            .fillMaxWidth()
            .height(height * scale)
            .clip(RoundedCornerShape(50))
            .skeletonFill(shimmer)
    )
}

@Composable
private fun skeletonTitle(scale: Float, shimmer: Float) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp * scale),
        horizontalAlignment = Alignment.Start
    ) {
        skeletonLine(scale, shimmer, fixedWidth = 320.dp, height = 24.dp)
        skeletonLine(scale, shimmer, fixedWidth = 240.dp, height = 24.dp)
    }
}

@Composable
private fun skeletonBody(scale: Float, sections: Int, linesPerSection: Int, shimmer: Float) {
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp * scale),
        horizontalAlignment = Alignment.Start
    ) {
        repeat(sections) {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp * scale),
                horizontalAlignment = Alignment.Start
            ) {
                // Each section ends with a shorter line, so it draws linesPerSection + 1 lines.
                // Zero sections draws nothing.
                repeat(linesPerSection) {
                    skeletonLine(scale, shimmer)
                }
                skeletonLine(scale, shimmer, fixedWidth = 240.dp)
            }
        }
    }
}
