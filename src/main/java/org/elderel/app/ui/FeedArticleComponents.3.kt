package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import java.time.Instant
import org.elderel.app.data.FeedLanguage
import org.elderel.app.feed.ArticleMetadata

private val ArticleBodyStyle = TextStyle()

@Composable
fun UnsupportedArticle(
    id: String,
    metadata: ArticleMetadata?,
    date: Instant?,
    language: FeedLanguage,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalDensity.current.fontScale
    // Spacing scales with the user's font size so gaps keep pace with the text; at fontScale 1.3
    // the 10.dp gap becomes 13.dp.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("article.unsupported.$id"),
        verticalArrangement = Arrangement.spacedBy(10.dp * fontScale),
    ) {
        ArticleMetadataRow(id, metadata, date, language)
        // Only RU gets the Russian message; every other language falls back to English.
        Text(
            text = if (language == FeedLanguage.RU) {
                "Контент не поддерживается. Обновите версию приложения."
            } else {
                "This content isn’t supported. Please update the app."
            },
            modifier = Modifier.testTag("article.unsupported.message.$id"),
            style = ArticleBodyStyle.copy(
                fontStyle = FontStyle.Italic,
            ),
        )
    }
}
