package org.elderel.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.elderel.app.data.FeedLanguage

// Draws the empty and error state of the article feed: an icon drawn on a canvas, a
// message in the chosen language and, for errors, a retry button.
@Composable
fun FeedContentState(
    language: FeedLanguage,
    isError: Boolean,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every language other than RU falls through to the English strings.
    val isRussian = language == FeedLanguage.RU
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted to dp before taking 72%. For example, 1080 px
    // at density 3 is 360 dp, giving a 259.2 dp cap for the detail text.
    val maxWidth = with(density) { windowInfo.containerSize.width.toDp() } * 0.72f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = !isError) {}
            .testTag(if (isError) "feed.error" else "feed.empty"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is decoration, so its semantics are cleared and screen readers skip it.
        Canvas(modifier = Modifier.size(34.dp).clearAndSetSemantics {}) {
            // The shapes are laid out on a 34-unit grid; s maps one unit to pixels. For example,
            // 34 dp at density 3 is 102 px, so s is 3.
            val s = size.width / 34f
            val ink = Color.Black.copy(alpha = 0.5f)
            // Stroke widths are in pixels, so they scale with s as well.
            val line = Stroke(width = 1.8f * s, cap = StrokeCap.Butt)
            if (isError) {
                val zap = Path().apply {
                    moveTo(2f * s, 10f * s)
                    // The control point sits above the canvas, but the curve peaks at y = (10 - 4
                    // + 10) / 4 = 4 units, so it stays inside.
                    quadraticTo(17f * s, -2f * s, 32f * s, 10f * s)
                    moveTo(7f * s, 16f * s)
                    quadraticTo(16f * s, 8f * s, 25f * s, 15f * s)
                    moveTo(12f * s, 22f * s)
                    quadraticTo(17f * s, 17f * s, 22f * s, 22f * s)
                }
                drawPath(zap, ink, style = Stroke(1.8f * s, cap = StrokeCap.Round))
                drawCircle(ink, radius = 1.6f * s, center = Offset(17f * s, 28f * s))
                val stem = 17f * s
                drawLine(ink, Offset(30f * s, stem), Offset(30f * s, 25f * s), line.width, StrokeCap.Round)
                drawCircle(ink, radius = 1.2f * s, center = Offset(30f * s, 29f * s))
            } else {
                drawRoundRect(
                    color = ink,
                    topLeft = Offset(5f * s, 4f * s),
                    size = Size(26f * s, 26f * s),
                    cornerRadius = CornerRadius(2f * s, 2f * s),
                    style = line,
                )
                drawLine(ink, Offset(2f * s, 9f * s), Offset(2f * s, 27f * s), line.width, StrokeCap.Round)
                drawLine(ink, Offset(2f * s, 27f * s), Offset(5f * s, 30f * s), line.width, StrokeCap.Round)
                drawRect(ink, topLeft = Offset(9f * s, 9f * s), size = Size(8f * s, 8f * s), style = line)
                listOf(9, 13, 17).forEach { y ->
                    drawLine(ink, Offset(21f * s, y * s), Offset(27f * s, y * s), line.width, StrokeCap.Round)
                }
                listOf(22, 26).forEach { y ->
                    drawLine(ink, Offset(9f * s, y * s), Offset(27f * s, y * s), line.width, StrokeCap.Round)
                }
            }
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = when {
                    // The combined checks must come first; otherwise isError or isRussian alone
                    // would match and pick the wrong string.
                    isError && isRussian -> "Не удалось загрузить ленту"
                    isError -> "Couldn’t load the feed"
                    isRussian -> "Новостей пока нет"
                    else -> "No news yet"
                },
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = when {
                    isError && isRussian -> "Попробуйте загрузить новости ещё раз."
                    isError -> "Try loading the news again."
                    isRussian -> "Для этого автора и категории новостей пока нет."
                    else -> "There are no news stories for this author and category yet."
                },
                modifier = Modifier.widthIn(max = maxWidth),
                color = Color.Gray,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
            )
        }

        // Only the error state offers a retry; the empty state has no action.
        if (isError) {
            OutlinedButton(onClick = retry) {
                Text(if (isRussian) "Повторить" else "Retry")
            }
        }
    }
}
