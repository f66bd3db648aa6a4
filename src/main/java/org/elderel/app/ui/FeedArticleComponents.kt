/*
 * Builds the Compose UI for articles in the news feed: a card with a metadata header, a title and
 * a faded body preview, plus a fallback for unsupported articles, loading skeletons and the empty
 * and error states. FeedArticleCard resolves metadata once and hands it to ArticleMetadataRow.
 * ArticleMetadataRow and ArticleDate wrap each part in FeedLoadingSection, so a null metadata or
 * date shows an ArticleSkeleton section, and a non-null value cross-fades into the real content.
 * ArticleSkeleton picks its shape from a section string and passes one shimmer value to its
 * private helpers, which all paint through skeletonFill. Most sizes are multiplied by the
 * density's font scale, with avatar sizes capped at 1.5x, and text is Russian when FeedLanguage is
 * RU and English otherwise.
 */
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

import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.ArticlePreview
import org.elderel.app.feed.articleMetadata
import org.elderel.app.feed.articleDate
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.hideFromAccessibility
import kotlinx.coroutines.delay
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.TextButton
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.Canvas
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.semantics.clearAndSetSemantics

/**
 * Title style for the feed card. Turning off includeFontPadding drops the extra platform font
 * padding, so the 29sp line height alone sets the vertical rhythm.
 */
val ArticleTitleStyle = TextStyle(
    fontSize = 24.sp,
    fontWeight = FontWeight.ExtraBold,
    fontFamily = FontFamily.Serif,
    lineHeight = 29.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
/**
 * Shared by the body preview and, in italics, by the unsupported-content message.
 */
val ArticleBodyStyle = TextStyle(
    fontSize = 18.sp,
    fontFamily = FontFamily.Serif,
    lineHeight = 22.sp,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
)
val FeedDividerHeight = 12.dp

val FeedContentStateHeaderOffset = 80.dp

/**
 * Renders one feed entry. Every tappable region (the header, title and body, or the whole
 * unsupported block) runs the same openArticle lambda, so onOpen always gets this article with the
 * metadata from the current composition.
 */
@Composable
fun FeedArticleCard(
    article: Article,
    catalog: NewsCatalog,
    language: FeedLanguage,
    onOpen: (Article, ArticleMetadata) -> Unit,
) {
    // Computed on each recomposition rather than remembered, and captured by openArticle, so a tap
    // reports the metadata of the latest composition.
    val metadata = articleMetadata(article, catalog)
    val openArticle = { onOpen(article, metadata) }
    Column(
        Modifier.fillMaxWidth().testTag("feed.article.${article.id}"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (!article.isSupported) {
            // Unsupported articles show only the metadata row and a fixed message. The tap is
            // passed as the modifier, so the whole block opens the article.
            UnsupportedArticle(article.id, metadata, article.publishedAt, language, Modifier.clickable(onClick = openArticle))
        } else {
            // Only the header gets an explicit click label, in the feed language, for
            // accessibility services; the title and body use a plain clickable.
            ArticleMetadataRow(
                articleId = article.id,
                metadata = metadata,
                date = article.publishedAt,
                language = language,
                modifier = Modifier.clickable(
                    onClickLabel = if (language == FeedLanguage.RU) "Открыть статью" else "Open article",
                    onClick = openArticle,
                ),
            )
            Spacer(Modifier.height(8.dp))
            // Heading semantics let screen readers jump between article titles; mergeDescendants =
            // false keeps this node from absorbing its children.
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
            // Keyed on the body text, so the preview is rebuilt only when the body changes and not
            // on every recomposition.
            val preview = remember(article.body) { ArticlePreview.from(article.body) }
            val density = LocalDensity.current
            // The fade height is given in sp and turned into pixels with the current density, so
            // it grows with the user's font size like the text does; at density 2 and font scale
            // 1, 153.sp is 306 px.
            val bodyFadeHeightPx = with(density) { 153.sp.toPx() }
            Text(
                preview.text,
                Modifier
                    .fillMaxWidth()
                    .clickable(onClick = openArticle)
                    .drawWithContent {
                        drawContent()
                        // Fade the bottom of a truncated preview into the feed background.
                        if (preview.isTruncated) {
                            // startY is clamped at 0. If a truncated preview is shorter than the
                            // fade, for example 200 px against 306 px, the gradient starts at the
                            // top and spans the whole 200 px.
                            drawRect(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, FeedBackground),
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
        Box(Modifier.size(4.dp).clip(RoundedCornerShape(8.dp)).background(color.copy(alpha = 0.45f)))
    }
}

private fun unsupportedHeadline(language: FeedLanguage): String = if (language == FeedLanguage.RU) {
    "Этот раздел пока не поддерживается"
} else {
    "This section is not supported yet"
}

/**
 * Base avatar size. ArticleMetadataRow scales it by the font scale capped at 1.5, so at font scale
 * 2.0 it becomes 60dp rather than 80dp.
 */
private val FeedArticleAttributionSize = 40.dp

/**
 * Header row with the attribution, author name and date. Null metadata means it is still loading,
 * so the attribution and author name show skeletons. Loaded but empty metadata hides the
 * attribution and removes the row gap, so the text column starts flush.
 */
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
  Row(
    modifier = modifier
      .fillMaxWidth()
      .testTag("feed.article.header.$articleId"),
    horizontalArrangement = Arrangement.spacedBy(
      if (metadata?.isEmpty == true) 0.dp else 10.dp * typographyScale,
    ),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    FeedLoadingSection(
      metadata == null,
      placeholder = { ArticleSkeleton(section = "attribution") },
    ) {
      // After loading, empty metadata leaves this section blank instead of drawing an attribution.
      if (metadata != null && !metadata.isEmpty) {
        ArticleAttribution(
          articleId = articleId,
          metadata = metadata,
          size = FeedArticleAttributionSize * typographyScale,
        )
      }
    }
    Column(
      modifier = Modifier.weight(1f),
      verticalArrangement = Arrangement.spacedBy(4.dp * fontScale),
    ) {
      FeedLoadingSection(
        metadata == null,
        placeholder = {
          ArticleSkeleton(section = "authorName")
        },
      ) {
        // The author can still be null after loading; then nothing is drawn here and the column
        // shows only the date.
        val author = metadata?.author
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
      // The date loads on its own terms: its skeleton depends on the date being null, not on the
      // metadata.
      ArticleDate(
        articleId = articleId,
        date = date,
        language = language,
        isHeader = true,
      )
    }
  }
}

/**
 * Publication date with its own loading state. isHeader picks the smaller 15sp/18sp size used in
 * the metadata row; other places get 17sp/20sp.
 */
@Composable
fun ArticleDate(
  articleId: String,
  date: Instant?,
  language: FeedLanguage,
  isHeader: Boolean = false,
) {
  val fontScale = LocalDensity.current.fontScale
  FeedLoadingSection(
    date == null,
    placeholder = {
      ArticleSkeleton(
        section = "date",
        modifier = Modifier.width(100.dp * fontScale),
      )
    },
  ) {
    // Content runs only when isLoading is false, that is, when the date is non-null. The elvis
    // return just narrows the type and never fires.
    val publishedAt = date ?: return@FeedLoadingSection
    val dateText = articleDate(publishedAt, language)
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


/**
 * Fallback for articles the app cannot render: the header row and a fixed italic message, with no
 * title or body. The caller's modifier goes on the outer column, so a clickable passed in covers
 * the whole block.
 */
@Composable
fun UnsupportedArticle(
    id: String,
    metadata: ArticleMetadata?,
    date: Instant?,
    language: FeedLanguage,
    modifier: Modifier = Modifier,
) {
    val fontScale = LocalDensity.current.fontScale
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("article.unsupported.$id"),
        verticalArrangement = Arrangement.spacedBy(10.dp * fontScale),
    ) {
        // No click modifier is passed here, so taps on the header fall through to the outer
        // column's modifier.
        ArticleMetadataRow(id, metadata, date, language)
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

/**
 * Switches between placeholder and content. While isLoading is true, only the placeholder is
 * composed. When it turns false, the content is drawn in a layer whose alpha animates from 0 to 1
 * over 250 ms, and the placeholder stays on top at the inverse alpha, so the two cross-fade. With
 * reduced motion or isActive false, snap() makes the alpha jump straight to 1 and the overlay is
 * never drawn.
 */
@Composable
fun FeedLoadingSection(
    isLoading: Boolean,
    isActive: Boolean = true,
    placeholder: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val reduced = rememberReducedMotion()
    // Starts equal to isLoading. A section first composed already loaded has no overlay, and
    // revealAlpha starts at its target of 1, so content appears without a fade.
    var leavingPlaceholder by remember { mutableStateOf(isLoading) }
    val revealAlpha by animateFloatAsState(
        targetValue = if (isLoading) 0.0f else 1.0f,
        animationSpec = if (!reduced && isActive) tween(250) else snap(),
        label = "article reveal",
    )
    // The effect restarts whenever a key changes. If loading turns true again during the 250 ms
    // wait, the pending delay is cancelled and the flag is set back to true instead of being
    // cleared.
    LaunchedEffect(isLoading, reduced, isActive) {
        if (isLoading) {
            leavingPlaceholder = true
        } else {
            // Let the placeholder fade out together with the reveal animation.
            if (!reduced && isActive) {
                // Matches the tween(250) above, so the flag is not cleared before the fade has run
                // its full length.
                delay(250L)
            }
            leavingPlaceholder = false
        }
    }
    if (isLoading) {
        placeholder()
    } else {
        Box {
            Box(
                Modifier.graphicsLayer {
                    alpha = revealAlpha
                    // ModulateAlpha applies the alpha to each draw operation instead of rendering
                    // the layer offscreen first, so overlapping parts of the content can show
                    // through each other during the fade.
                    compositingStrategy = CompositingStrategy.ModulateAlpha
                }
            ) {
                content()
            }
            // The placeholder stays on top, hidden from accessibility, while the content fades in.
            if (leavingPlaceholder && revealAlpha < 1.0f) {
                Box(
                    Modifier
                        .matchParentSize()
                        .clipToBounds()
                        .graphicsLayer { alpha = 1.0f - revealAlpha }
                        .semantics { hideFromAccessibility() }
                ) {
                    placeholder()
                }
            }
        }
    }
}

/**
 * Loading placeholder whose shape is chosen by section. Strings that match no case, including the
 * default "article", draw the full header, title and body. paragraphCount and bodyLineCount affect
 * only "body" and that full layout.
 */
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
    // While shimmering, the sweep runs linearly from -0.5 to 1.5 every 1600 ms and repeats.
    // Otherwise it is -1, which is below skeletonFill's -0.5 threshold, so no highlight is drawn.
    val sweep = if (isActive && !reduceMotion) {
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
    val avatarScale = fontScale.coerceAtMost(1.5f)
    val spacing = 10.dp * fontScale
    // The two attribution sections keep their own size; every other section fills the width.
    val expandBody = section != "attribution" && section != "toolbarAttribution"
    // Remembered per section and visibility, so the same lambda is reused across recompositions.
    // Each skeleton is announced as "Loading", except a toolbar attribution marked invisible,
    // which is hidden from accessibility.
    val sectionSemantics: SemanticsPropertyReceiver.() -> Unit = remember(section, isAttributionVisible) {
        {
            contentDescription = "Loading"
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
                attribution(scale = avatarScale, shimmer = sweep)
            }

            "toolbarAttribution" -> {
                // The toolbar variant uses a fixed 40dp circle size, not scaled by the font, and
                // passes the visibility flag through.
                attribution(
                    scale = avatarScale,
                    shimmer = sweep,
                    size = 40.dp,
                    isVisible = isAttributionVisible,
                )
            }

            "messageHeader" -> {
                messageHeader(
                    scale = avatarScale,
                    textScale = fontScale,
                    shimmer = sweep,
                )
            }

            "authorName" -> {
                skeletonLine(
                    fontScale,
                    sweep,
                    140.dp,
                    19.dp,
                )
            }

            "date" -> {
                skeletonLine(
                    fontScale,
                    sweep,
                    100.dp,
                    20.dp,
                )
            }

            "body" -> {
                skeletonBody(
                    scale = fontScale,
                    sections = paragraphCount,
                    linesPerSection = bodyLineCount,
                    shimmer = sweep,
                )
            }

            "title" -> {
                skeletonTitle(fontScale, sweep)
            }

            "footer" -> {
                // Each footer block is 40 + 8 + 64 = 112dp wide at scale 1, and two of them plus
                // the 24dp gap make 248dp, so the threshold is exactly the width the side-by-side
                // row needs; at scale 1.5 it becomes 372dp.
                BoxWithConstraints {
                    // Narrow space stacks the two attributions instead of placing them side by side.
                    val useColumn = maxWidth < 248.dp * fontScale
                    if (useColumn) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(16.dp * fontScale),
                        ) {
                            footerAttribution(fontScale, sweep)
                            footerAttribution(fontScale, sweep)
                        }
                    } else {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(24.dp * fontScale),
                            verticalAlignment = Alignment.Top,
                        ) {
                            footerAttribution(fontScale, sweep)
                            footerAttribution(fontScale, sweep)
                        }
                    }
                }
            }

            else -> {
                // The header and title are grouped with a tighter 8dp gap; the body follows at the
                // outer, font-scaled spacing.
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp * fontScale),
                ) {
                    messageHeader(avatarScale, fontScale, sweep)
                    skeletonTitle(fontScale, sweep)
                }
                skeletonBody(
                    scale = fontScale,
                    sections = paragraphCount,
                    linesPerSection = bodyLineCount,
                    shimmer = sweep,
                )
            }
        }
    }
}

// Article skeleton placeholders: the shimmer fill, a single line, the title block and
// the body block.

// Paints the placeholder gradient and, while shimmer is at least -0.5, a moving white highlight band.
private fun Modifier.skeletonFill(shimmer: Float): Modifier {
    // linearGradient with no start or end runs across the whole box diagonally, from the top-left
    // corner to the bottom-right.
    val base = Brush.linearGradient(
        colors = listOf(Color(0xFFE0DAD7), Color(0xFFE0E0E0))
    )
    return background(base)
        .drawWithContent {
            drawContent()
            // The highlight band is half the box wide and centred at shimmer × width. At -0.5 it
            // covers -0.75w to -0.25w, fully off the left edge; at 1.5 it covers 1.25w to 1.75w,
            // off the right; at 0.5 it is centred. So each cycle enters and leaves the box
            // completely.
            if (shimmer >= -0.5f) {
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

/**
 * One pill-shaped bar. Because widthIn comes before fillMaxWidth, the bar takes the available
 * width up to fixedWidth × scale: for example, 140dp at scale 1.3 allows up to 182dp, and a
 * narrower parent wins. RoundedCornerShape(50) is a 50 percent radius, which rounds the ends
 * fully.
 */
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
        // Two title lines, the second one shorter, as for a headline that wraps.
        skeletonLine(scale, shimmer, fixedWidth = 320.dp, height = 24.dp)
        skeletonLine(scale, shimmer, fixedWidth = 240.dp, height = 24.dp)
    }
}

/**
 * Each section draws linesPerSection full-width bars and then a shorter closing bar capped at
 * 240dp. The defaults of 3 and 5 give 3 × (5 + 1) = 18 bars. Zero sections draw nothing, and zero
 * lines still leave the closing bar in each section.
 */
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
                repeat(linesPerSection) {
                    skeletonLine(scale, shimmer)
                }
                skeletonLine(scale, shimmer, fixedWidth = 240.dp)
            }
        }
    }
}

/**
 * Two circles of the same size, each passed an index and isVisible through
 * articleAttributionVisibility. The default size follows the capped scale, for example 60dp at
 * scale 1.5.
 */
@Composable
private fun attribution(
    scale: Float,
    shimmer: Float,
    size: Dp = FeedArticleAttributionSize * scale,
    isVisible: Boolean = true,
) {
    // Negative spacing makes the two circles overlap.
    Row(
        horizontalArrangement = Arrangement.spacedBy((-8).dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(size)
                .articleAttributionVisibility(isVisible, 1)
                .clip(CircleShape)
                .skeletonFill(shimmer)
        )
        Box(
            modifier = Modifier
                .size(size)
                .articleAttributionVisibility(isVisible, 0)
                .clip(CircleShape)
                .skeletonFill(shimmer)
        )
    }
}

@Composable
private fun messageHeader(scale: Float, textScale: Float, shimmer: Float) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp * scale),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar pair is requested with isVisible = false, while the two text bars beside it
        // are still drawn.
        attribution(scale = scale, isVisible = false, shimmer = shimmer)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp * textScale),
            horizontalAlignment = Alignment.Start,
        ) {
            skeletonLine(textScale, shimmer, 140.dp, 19.dp)
            skeletonLine(textScale, shimmer, 120.dp, 18.dp)
        }
    }
}

// Skeleton placeholder for the article footer: a square avatar block next to two short text lines.
@Composable
private fun footerAttribution(scale: Float, shimmer: Float) {
    Row(
        horizontalArrangement = Arrangement.spacedBy((8f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The bar inside is 40dp by 40dp at scale 1, and its 50 percent corner radius on a square
        // turns it into a circle.
        Box(
            modifier = Modifier.width((40f * scale).dp),
            contentAlignment = Alignment.TopStart,
        ) {
            skeletonLine(scale, shimmer, 40.dp, 40.dp)
        }

        // The text column is 64dp × scale wide, so the 64dp bar fills it and the 56dp bar leaves a
        // small gap at the end.
        Column(
            modifier = Modifier.width((64f * scale).dp),
            verticalArrangement = Arrangement.spacedBy((4f * scale).dp),
            horizontalAlignment = Alignment.Start,
        ) {
            skeletonLine(scale, shimmer, 64.dp, 14.dp)
            skeletonLine(scale, shimmer, 56.dp, 14.dp)
        }
    }
}

/**
 * Simple error block: a bold title, a gray hint and a text button that calls retry, all centred
 * and chosen by language.
 */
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
        TextButton(onClick = retry) {
            Text(if (language == FeedLanguage.RU) "Повторить" else "Retry")
        }
    }
}

// Draws the empty and error state of the article feed: an icon drawn on a canvas, a
// message in the chosen language and, for errors, a retry button.
@Composable
fun FeedContentState(
    language: FeedLanguage,
    isError: Boolean,
    retry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val isRussian = language == FeedLanguage.RU
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // Message width is capped at 72 percent of the window's container width, converted from px to
    // dp. For example, 1080 px at density 2.625 is about 411dp, giving a cap of about 296dp.
    val maxWidth = with(density) { windowInfo.containerSize.width.toDp() } * 0.72f

    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = !isError) {}
            .testTag(if (isError) "feed.error" else "feed.empty"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is drawn on a 34-unit grid scaled by s = width / 34, so at 34dp each unit is
        // 1dp. clearAndSetSemantics with an empty block removes it from accessibility.
        Canvas(modifier = Modifier.size(34.dp).clearAndSetSemantics {}) {
            val s = size.width / 34f
            val ink = Color.Black.copy(alpha = 0.5f)
            val line = Stroke(width = 1.8f * s, cap = StrokeCap.Butt)
            // Error icon: three quadratic arcs that narrow downward with a dot beneath them, and
            // on the right a vertical stroke from 17 to 25 units with a dot at 29.
            if (isError) {
                val zap = Path().apply {
                    moveTo(2f * s, 10f * s)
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
                // Empty icon: an outlined rounded square, a bent stroke along its lower left side,
                // a small square at the top left, three short lines beside the square and two
                // wider lines below.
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

        // Only the error state offers retry; the empty state has no action.
        if (isError) {
            OutlinedButton(onClick = retry) {
                Text(if (isRussian) "Повторить" else "Retry")
            }
        }
    }
}
