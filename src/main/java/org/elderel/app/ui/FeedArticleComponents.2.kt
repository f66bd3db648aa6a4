package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import org.elderel.app.data.FeedLanguage
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.articleDate

private val FeedArticleAttributionSize = 40.dp

@Composable
fun ArticleMetadataRow(
  articleId: String,
  metadata: ArticleMetadata?,
  date: Instant?,
  language: FeedLanguage,
  modifier: Modifier = Modifier,
) {
  val fontScale = LocalDensity.current.fontScale
  // Attribution size and row spacing follow the font scale, capped at 1.5x.
  val typographyScale = fontScale.coerceAtMost(1.5f)
  // Spacing drops to zero only for loaded but empty metadata, where no attribution is drawn; null
  // metadata still leaves room for the skeleton circle.
  Row(
    modifier = modifier
      .fillMaxWidth()
      .testTag("feed.article.header.$articleId"),
    horizontalArrangement = Arrangement.spacedBy(
      if (metadata?.isEmpty() == true) 0.dp else 10.dp * typographyScale,
    ),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    FeedLoadingSection(
      metadata == null,
      loading = { SkeletonCircle(size = FeedArticleAttributionSize) },
    ) {
      if (metadata != null && !metadata.isEmpty()) {
        // At font scale 2.0 the cap gives 1.5, so the attribution is 60dp and the spacing 15dp.
        ArticleAttribution(
          articleId = articleId,
          metadata = metadata,
          size = FeedArticleAttributionSize * typographyScale,
        )
      }
    }
    // Spacing here uses the uncapped font scale, so 2.0 gives 8dp.
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(4.dp * fontScale),
    ) {
      FeedLoadingSection(
        metadata == null,
        loading = {
          SkeletonLine(width = 190.dp, height = 16.dp)
        },
      ) {
        val author = metadata?.author
        // Without an author the name line is left out and the date moves up.
        if (author != null) {
          Text(
            text = author.name,
            modifier = Modifier.testTag("feed.article.authorName.$articleId"),
            color = Color.Black.copy(alpha = 0.80f),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 19.sp,
          )
        }
      }
      ArticleDate(
        articleId = articleId,
        date = date,
        language = language,
        isHeader = true,
      )
    }
  }
}

@Composable
fun ArticleDate(
  articleId: String,
  date: Instant?,
  language: FeedLanguage,
  isHeader: Boolean = false,
) {
  val fontScale = LocalDensity.current.fontScale
  // The date skeleton widens with font scale: 130dp at 1.3.
  FeedLoadingSection(
    date == null,
    loading = {
      ArticleSkeleton(
        contentDescription = "date",
        modifier = Modifier.width(100.dp * fontScale),
      )
    },
  ) {
    // The captured nullable date needs its own null check here before it can be formatted.
    val publishedAt = date ?: return@FeedLoadingSection
    val dateText = articleDate(publishedAt, language)
    // Header dates use the smaller 15sp size on an 18sp line.
    Text(
      text = dateText,
      modifier = Modifier.testTag("feed.article.date.$articleId"),
      color = Color.Black.copy(alpha = 0.50f),
      fontSize = if (isHeader) 15.sp else 17.sp,
      fontWeight = FontWeight.Medium,
      lineHeight = if (isHeader) 18.sp else 20.sp,
    )
  }
}
