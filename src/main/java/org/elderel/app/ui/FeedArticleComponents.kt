package org.elderel.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.ranges.coerceAtLeast

import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.ArticlePreview
import org.elderel.app.feed.articleMetadata

/**
 * Dropping font padding lets lineHeight alone set the vertical spacing.
 */
val ArticleTitleStyle = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight.ExtraBold,
    fontFamily = FontFamily.Serif,
    lineHeight = 29.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
val ArticleBodyStyle = TextStyle(
    fontSize = 18.sp,
    fontFamily = FontFamily.Serif,
    lineHeight = 22.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
val FeedDividerHeight = 12.dp

private val FeedArticleAttributionSize = 48.dp
val FeedContentStateHeaderOffset = 80.dp

@Composable
fun FeedArticleCard(
    article: Article,
    catalog: NewsCatalog,
    language: FeedLanguage,
    onOpen: (Article, ArticleMetadata) -> Unit,
) {
    val metadata = articleMetadata(article, catalog)
    // One callback is shared by the attribution, title and body, so every tap target opens the
    // same article with the same metadata.
    val openArticle = { onOpen(article, metadata) }
    Column(
        Modifier.fillMaxWidth().testTag("feed.article.${article.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!article.isSupported) {
            // Unsupported articles show only the metadata row and a fixed headline. The tap is
            // passed as the attribution, so only the logo and name open the article.
            UnsupportedArticle(article.id, metadata, article.publishedAt, language, Modifier.clickable(onClick = openArticle))
        } else {
            ArticleMetadataRow(
                id = article.id,
                metadata = metadata,
                publishedAt = article.publishedAt,
                language = language,
                attribution = Modifier.clickable(
                    onClickLabel = if (language == FeedLanguage.RU) "Открыть статью" else "Open article",
                    onClick = openArticle,
                ),
            )
            Spacer(Modifier.height(8.dp))
            Text(
                article.title,
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openArticle)
                    .semantics(mergeDescendants = false) { heading() }
                    .testTag("feed.article.title.${article.id}"),
                style = ArticleTitleStyle,
            )
            Spacer(Modifier.height(10.dp))
            // Keyed on the body, so the preview is rebuilt only when the body changes and not on
            // every recomposition.
            val preview = remember(article.body) { ArticlePreview.from(article.body) }
            val density = LocalDensity.current
            // The fade spans 153.sp converted to pixels at the current density. startY is clamped
            // to 0 so a preview shorter than the fade still gets a valid gradient. For example, a
            // 100px-tall preview with a 400px fade runs the gradient from 0 to 100.
            val bodyFadeHeightPx = with(density) { 153.sp.toPx() }
            Text(
                preview.text,
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openArticle)
                    .drawWithContent {
                        // The content is drawn first so the gradient rect is painted over the text
                        // rather than under it.
                        drawContent()
                        // Fade the bottom of a truncated preview into the feed background.
                        if (preview.isTruncated) {
                            drawRect(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, feedBackground),
                                    startY = (size.height - bodyFadeHeightPx).coerceAtLeast(0f),
                                    endY = size.height,
                                ),
                            )
                        }
                    }
                    .testTag("feed.article.body.${article.id}"),
                style = ArticleBodyStyle,
            )
        }
    }
}

@Composable
fun UnsupportedArticle(
    id: String,
    metadata: ArticleMetadata,
    publishedAt: Instant,
    language: FeedLanguage,
    attribution: Modifier = Modifier,
) {
    Column(
        Modifier.fillMaxWidth().testTag("feed.article.unsupported.$id"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        ArticleMetadataRow(id, metadata, publishedAt, language, attribution)
        val primaryColor = MaterialTheme.colorScheme.onSurface
        Text(
            text = unsupportedHeadline(language),
            color = primaryColor,
            style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Serif),
        )
    }
}

@Composable
fun ArticleMetadataRow(
    id: String,
    metadata: ArticleMetadata,
    publishedAt: Instant,
    language: FeedLanguage,
    attribution: Modifier = Modifier,
) {
    // Reformatted only when the timestamp or language changes.
    val dateTime = remember(publishedAt, language) { ArticlePublishedAtFormatter.format(publishedAt, language) }
    Row(
        Modifier.fillMaxWidth().testTag("feed.article.metadata.$id"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val outlineColor = MaterialTheme.colorScheme.onSurfaceVariant
        // The attribution modifier goes to both the logo and the name, giving two tap targets. The
        // size is chained after it so the logo's target stays at the fixed attribution size.
        ArticleLogoPlaceholder(outlineColor, attribution.size(FeedArticleAttributionSize))
        Divider(Modifier.height(18.dp).width(1.dp), color = outlineColor.copy(alpha = 0.28f))
        Text(
            metadata.displayName,
            color = outlineColor,
            style = MaterialTheme.typography.labelMedium,
            modifier = attribution,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            dateTime,
            color = outlineColor.copy(alpha = 0.66f),
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

@Composable
private fun ArticleLogoPlaceholder(
    color: Color,
    modifier: Modifier = Modifier.size(FeedArticleAttributionSize),
) {
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, color.copy(alpha = 0.24f), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // An 8dp corner radius on a 4dp box clips it to a circle.
        Box(Modifier.size(4.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.45f)))
    }
}

/**
 * Any language other than RU falls back to English.
 */
private fun unsupportedHeadline(language: FeedLanguage): String = if (language == FeedLanguage.RU) {
    "Этот раздел пока не поддерживается"
} else {
    "This section is not supported yet"
}
