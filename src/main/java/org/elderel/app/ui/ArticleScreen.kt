/*
 * Shows one article with a toolbar (back, author attribution, share) above a scrollable,
 * selectable body of title, date, text and an author/category footer. The screen keeps its
 * article, catalog and two failure flags in state holders and hands those holders to
 * loadArticleData, so whatever that call writes drives the UI. Article metadata is derived from
 * the loaded catalog and article, or else taken from the optional initial value. Until it exists,
 * skeleton placeholders are shown. Each retry button bumps a counter that relaunches the load. The
 * toolbar attribution hides and reappears as the body scrolls, using two thresholds. The footer
 * measures its labels to choose between a row and a column layout.
 */
package org.elderel.app.ui

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.supervisorScope
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier
import org.elderel.app.feed.ArticleMetadata
import org.elderel.app.feed.articleMetadata
import org.elderel.app.session.ArticleRoute

/**
 * initialArticle and initialMetadata let content appear before loading finishes. A null for either
 * simply means that part shows its skeleton until the load fills it in.
 */
@Composable
fun ArticleScreen(
    articleId: String,
    repository: NewsRepository,
    language: FeedLanguage,
    subscription: SubscriptionTier,
    onBack: () -> Unit,
    onSessionExpired: () -> Unit,
    initialArticle: Article? = null,
    initialMetadata: ArticleMetadata? = null,
) {
    // All per-article state is remembered with articleId as the key, so opening another id resets
    // the article to initialArticle, clears the catalog and both failure flags, and sets retry
    // back to 0. The holder objects are kept, not just their values, because they are passed to
    // loadArticleData.
    val articleState = remember(articleId) { mutableStateOf(initialArticle) }
    val article by articleState
    val catalogState = remember(articleId) { mutableStateOf<NewsCatalog?>(null) }
    val catalog by catalogState
    val articleFailedState = remember(articleId) { mutableStateOf(false) }
    var articleFailed by articleFailedState
    val metadataFailedState = remember(articleId) { mutableStateOf(false) }
    var metadataFailed by metadataFailedState
    // retry is a key of the loading effect, so each increment from a Retry button cancels the
    // running load and starts a new one.
    var retry by remember(articleId) { mutableIntStateOf(0) }
    // Before the article arrives this is the screen language. The loading effect reads it only
    // when it launches, so a later change of article language does not restart the load.
    val articleLanguage = article?.language ?: language
    // Metadata is resolved in this order: the catalog plus the article, then initialMetadata, then
    // an empty ArticleMetadata once metadata has failed, and otherwise null. Null means "still
    // loading" and keeps placeholders visible. For example, a loaded catalog with the article
    // still null falls through to initialMetadata. A metadata failure with no initial value yields
    // an empty object, which ends the skeletons but renders nothing.
    val metadata = catalog?.let { loadedCatalog ->
        article?.let { articleMetadata(it, loadedCatalog) }
    } ?: initialMetadata ?: if (metadataFailed) ArticleMetadata() else null
    // The running load calls the latest callback without restarting when the lambda changes.
    val currentOnSessionExpired = rememberUpdatedState(onSessionExpired)

    // Back is handled here as well as by the toolbar arrow, so both paths call the same onBack.
    BackHandler(onBack = onBack)
    // Changing articleId, retry or repository cancels the previous load before starting a fresh
    // one.
    LaunchedEffect(articleId, retry, repository) {
        // A fresh flag is created for each launch, so a session expiry seen by an earlier,
        // cancelled load does not carry into a retry.
        val expired = Ref.BooleanRef()
        // Both flags are cleared before reloading so the error views disappear at once. The
        // article already shown is not cleared, so on a retry the old content stays visible while
        // the new load runs.
        articleFailed = false
        metadataFailed = false
        // Fetch the article and its metadata on independent branches so
        // metadata does not block content.
        supervisorScope {
            loadArticleData(
                repository,
                articleId,
                articleState,
                expired,
                currentOnSessionExpired,
                articleFailedState,
                articleLanguage,
                subscription,
                catalogState,
                metadataFailedState,
            )
        }
    }

    val scrollState = rememberScrollState()
    val density = LocalDensity.current
    var toolbarAttributionVisible by remember(articleId) { mutableStateOf(true) }
    val hideOffset = with(density) { 64.dp.toPx() }
    val revealOffset = with(density) { 32.dp.toPx() }
    LaunchedEffect(
        articleId,
        scrollState,
        hideOffset,
        revealOffset,
    ) {
        // The two thresholds form a hysteresis band. At a scroll offset of 64dp or more the
        // attribution hides, and it returns only at 32dp or less. Between the two, the last state
        // is kept. For example, scrolling to 70dp hides it, back to 50dp it stays hidden, and at
        // 30dp it shows again, which avoids flicker near a single cut-off.
        snapshotFlow { scrollState.value }
            .collect { scrollOffset ->
                if (scrollOffset >= hideOffset) {
                    toolbarAttributionVisible = false
                } else if (scrollOffset <= revealOffset) {
                    toolbarAttributionVisible = true
                }
            }
    }
    val context = LocalContext.current
    Column(Modifier.fillMaxSize().background(FeedBackground).statusBarsPadding().testTag("article.screen")) {
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("article.back")) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, if (language == FeedLanguage.RU) "Назад" else "Back")
            }
            Spacer(Modifier.weight(1f))
            // After the article fails, the attribution slot and its spacing are dropped, leaving
            // only back and share.
            if (!articleFailed) {
                // While the attribution is scrolled out of view it is also removed from the
                // accessibility tree, so screen readers match what is seen.
                Box(
                    Modifier.semantics(mergeDescendants = false) {
                        if (!toolbarAttributionVisible) {
                            hideFromAccessibility()
                        }
                    },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The placeholder shows only while metadata is null. Empty metadata ends the
                    // placeholder but draws nothing.
                    FeedLoadingSection(metadata == null, placeholder = {
                        ArticleSkeleton(
                            section = "toolbarAttribution",
                            isAttributionVisible = toolbarAttributionVisible,
                        )
                    }, content = {
                        metadata?.takeIf { !it.isEmpty }?.let {
                            ArticleAttribution(
                                articleId,
                                it,
                                size = 40.dp,
                                identifierPrefix = "article.toolbar",
                                isVisible = toolbarAttributionVisible,
                            )
                        }
                    })
                }
                Spacer(Modifier.width(16.dp))
            }
            val shareTitle = if (language == FeedLanguage.RU) {
                "Поделиться статьёй"
            } else {
                "Share article"
            }
            // Share works even before the article loads. The text is always the article's share
            // URL, the title falls back to the localized label, and a subject is added only once a
            // real title is known.
            IconButton(
                onClick = {
                    val intent = Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(
                            Intent.EXTRA_TEXT,
                            ArticleRoute.shareUrl(articleId, language),
                        )
                        putExtra(Intent.EXTRA_TITLE, article?.title ?: shareTitle)
                        article?.title?.let { putExtra(Intent.EXTRA_SUBJECT, it) }
                    }
                    context.startActivity(Intent.createChooser(intent, null))
                },
                modifier = Modifier.testTag("article.share"),
            ) {
                Icon(Icons.Filled.Share, shareTitle)
            }
        }
        // The weight lets the scrolling body take all height left under the 56dp toolbar.
        SelectionContainer(Modifier.weight(1f)) {
            Column(
                Modifier.fillMaxSize().verticalScroll(scrollState)
                    .padding(horizontal = 16.dp).padding(top = 28.dp, bottom = 80.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A failed article replaces the entire body with one error view. The early return
                // skips every section below it.
                if (articleFailed) {
                    ArticleError(language, { retry += 1 }, Modifier.testTag("article.error"))
                    return@Column
                }
                // Only an explicit false matches here. A null article, meaning still loading,
                // falls through to the normal skeleton layout.
                if (article?.isSupported == false) {
                    UnsupportedArticle(
                        articleId,
                        metadata,
                        article?.publishedAt,
                        articleLanguage,
                    )
                    // A metadata failure still gets its own retry button under the
                    // unsupported-article view.
                    if (metadataFailed) {
                        ArticleError(language, { retry += 1 }, Modifier.testTag("article.metadata.error"))
                    }
                    return@Column
                }
                Column(
                    Modifier.padding(bottom = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Title and body show skeletons until the article is non-null, independently
                    // of whether metadata has loaded.
                    FeedLoadingSection(article == null, placeholder = {
                        ArticleSkeleton(section = "title")
                    }, content = {
                        article?.let {
                            Text(
                                it.title,
                                Modifier.semantics(mergeDescendants = false) { heading() }
                                    .testTag("article.title"),
                                style = ArticleTitleStyle,
                            )
                        }
                    })
                    ArticleDate(
                        articleId,
                        article?.publishedAt,
                        articleLanguage,
                    )
                    // The metadata error sits under the date, while the title and body above it
                    // remain usable.
                    if (metadataFailed) {
                        ArticleError(
                            language,
                            { retry += 1 },
                            Modifier.testTag("article.metadata.error"),
                        )
                    }
                }
                FeedLoadingSection(article == null, placeholder = {
                    ArticleSkeleton(section = "body")
                }, content = {
                    article?.let {
                        Text(
                            it.body,
                            Modifier.testTag("article.body"),
                            style = ArticleBodyStyle,
                        )
                    }
                })
                // This placeholder waits on metadata, not the article, so the footer can still be
                // loading after the body text is shown.
                FeedLoadingSection(metadata == null, placeholder = {
                    ArticleSkeleton(section = "footer")
                }, content = {
                    metadata?.takeIf { !it.isEmpty }?.let {
                        ArticleFooter(
                            it,
                            Modifier.padding(top = 24.dp),
                        )
                    }
                })
            }
        }
    }
}

/**
 * Shared by the article and metadata failures. Both call the same retry, which reloads the article
 * and its metadata together.
 */
@Composable
private fun ArticleError(language: FeedLanguage, retry: () -> Unit, modifier: Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            if (language == FeedLanguage.RU) {
                "Не удалось загрузить данные. Попробуйте ещё раз."
            } else {
                "Couldn’t load the data. Please try again."
            },
            color = Color.Black.copy(alpha = .5f),
        )
        TextButton(onClick = retry) {
            Text(if (language == FeedLanguage.RU) "Повторить" else "Retry")
        }
    }
}

/**
 * Picks a side-by-side or stacked layout by estimating the width the row would need. Each label is
 * measured with its spaces turned into line breaks, as FooterName renders it, so its width is that
 * of its widest word. Allowances scaled by fontScale are then added: 50dp for the author (40dp
 * portrait plus 10dp spacing), 48dp for the category (40dp image plus 8dp), and 24dp between them
 * when both exist. For example, labels of 80dp and 60dp at fontScale 1 need 80+60+50+48+24 =
 * 262dp, so a 250dp-wide footer stacks them.
 */
@Composable
private fun ArticleFooter(metadata: ArticleMetadata, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    val fontScale = density.fontScale
    val textMeasurer = rememberTextMeasurer()
    val labels = listOfNotNull(metadata.author?.name, metadata.category?.name)
    val bodyStyle = TextStyle(
        fontSize = 14.sp,
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Medium,
    )
    // Width needed to lay author and category out side by side.
    val labelWidth = with(density) {
        labels.sumOf {
            // The measured width is in pixels and is summed before being converted to dp.
            textMeasurer.measure(it.replace(" ", "\n"), bodyStyle).size.width
        }.toDp()
    } + (if (metadata.author != null) 50.dp * fontScale else 0.dp) +
        (if (metadata.category != null) 48.dp * fontScale else 0.dp) +
        (if (labels.size == 2) 24.dp * fontScale else 0.dp)
    BoxWithConstraints(modifier.fillMaxWidth().testTag("article.footer")) {
        // When neither author nor category is set, labelWidth is 0dp, so the Row branch runs with
        // two empty children.
        if (maxWidth < labelWidth) {
            Column(verticalArrangement = Arrangement.spacedBy(16.dp * fontScale)) {
                ArticleFooterAuthor(metadata, fontScale)
                ArticleFooterCategory(metadata, fontScale)
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(24.dp * fontScale), verticalAlignment = Alignment.Top) {
                ArticleFooterAuthor(metadata, fontScale)
                ArticleFooterCategory(metadata, fontScale)
            }
        }
    }
}

/**
 * Draws nothing when there is no author. The portrait and spacing grow with the font scale,
 * matching the allowance used in ArticleFooter.
 */
@Composable
private fun ArticleFooterAuthor(metadata: ArticleMetadata, fontScale: Float) {
    metadata.author?.let { author ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp * fontScale), verticalAlignment = Alignment.CenterVertically) {
            AuthorPortrait(
                author.imageAsset,
                40.dp * fontScale,
                Modifier.background(FeedBlue, CircleShape),
            )
            FooterName(author.name, "article.footer.author")
        }
    }
}

/**
 * Draws nothing when there is no category. The 40dp image and 8dp spacing here are what the 48dp
 * category allowance in ArticleFooter accounts for.
 */
@Composable
private fun ArticleFooterCategory(metadata: ArticleMetadata, fontScale: Float) {
    metadata.category?.let { category ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp * fontScale), verticalAlignment = Alignment.CenterVertically) {
            ArtworkImage(
                category.imageAsset,
                Modifier.size(40.dp * fontScale).clip(RoundedCornerShape(16.dp * fontScale))
                    .background(Brush.linearGradient(listOf(Color(0xFFFFE7D6), Color(0xFFFFE2C2)))),
            )
            FooterName(category.name, "article.footer.category")
        }
    }
}

/**
 * Each word of the name goes on its own line. The content description keeps the original name, so
 * screen readers read it as written rather than word by word.
 */
@Composable
private fun FooterName(name: String, tag: String) {
    Text(
        name.replace(" ", "\n"),
        Modifier.semantics(mergeDescendants = false) { contentDescription = name }.testTag(tag),
        color = Color.Black.copy(alpha = .5f),
        fontSize = 14.sp,
        fontStyle = FontStyle.Italic,
        fontWeight = FontWeight.Medium,
    )
}
