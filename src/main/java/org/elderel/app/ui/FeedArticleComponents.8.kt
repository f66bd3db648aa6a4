package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.elderel.app.data.FeedLanguage

// Skeleton placeholder for the article footer: a square avatar block next to two short text lines.
@Composable
private fun footerAttribution(scale: Float, alpha: Float) {
    Row(
        horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The slot width matches the 40-dp avatar base size, scaled the same way, e.g. 40 × 1.5 =
        // 60 dp.
        Box(
            modifier = Modifier.width((40f * scale).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            articleSkeletonLine(scale, alpha, 40.dp, 40.dp)
        }

        // The column is as wide as the longer 64-dp line, so the 56-dp line below it leaves a
        // ragged edge. At scale 1.5 the column is 96 dp.
        Column(
            modifier = Modifier.width((64f * scale).dp),
            verticalArrangement = Arrangement.spacedBy((4f * scale).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            articleSkeletonLine(scale, alpha, 64.dp, 14.dp)
            articleSkeletonLine(scale, alpha, 56.dp, 14.dp)
        }
    }
}

@Composable
fun FeedError(
    language: FeedLanguage,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only RU gets Russian text. Every other FeedLanguage falls back to English, here and in
        // the two strings below.
        Text(
            text = if (language == FeedLanguage.RU) "Не удалось загрузить ленту" else "Couldn’t load the feed",
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        Text(
            text = if (language == FeedLanguage.RU) "Попробуйте загрузить новости ещё раз." else "Try loading the news again.",
            color = Color.Gray,
            textAlign = TextAlign.Center,
        )
        // Tapping calls retry as given, with no disabled or loading state.
        TextButton(onClick = retry) {
            Text(if (language == FeedLanguage.RU) "Повторить" else "Retry")
        }
    }
}
