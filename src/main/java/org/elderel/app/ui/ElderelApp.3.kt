package org.elderel.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.UUID
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.feed.ArticleMetadata

private val FeedBackground = Color(0xFFFBF9FA)

// Opens the article only when nothing is pending and its category is still the selected one.
private fun onArticleAvailable(
    category: NewsCategory,
    pendingArticleId: MutableState<String?>,
    selectedCategoryId: MutableState<String?>,
    articleState: MutableState<Article?>,
    metadataState: MutableState<ArticleMetadata?>,
    requestIdState: MutableState<String?>,
    article: Article,
    metadata: ArticleMetadata,
) {
    if (
        readPendingArticleId(pendingArticleId) == null &&
        readSelectedCategoryId(selectedCategoryId) == category.id
    ) {
        setArticle(articleState, article)
        setArticleMetadata(metadataState, metadata)
        // Recording the id makes the pending check fail, so no further article opens until the
        // pending id is cleared.
        setPendingArticleId(pendingArticleId, article.id)
        // A fresh random id per open means opening the same article twice still yields two
        // distinct request ids.
        setRequestId(requestIdState, UUID.randomUUID().toString())
    }
}

private fun onStringChanged(
    s: String,
    stringState: MutableState<String?>,
) {
    setStringState(stringState, s)
}

// Keeps the measured size but skips placement and hides from accessibility when not visible.
private fun Modifier.navigationVisibility(visible: Boolean): Modifier =
    this.layout { measurable, constraints ->
        val placeable = measurable.measure(constraints)

        // The parent still gets the full measured size while hidden, so the surrounding layout
        // does not shift when visibility toggles.
        layout(placeable.width, placeable.height) {
            if (visible) {
                placeable.placeRelative(0, 0)
            }
        }
    }.semantics(mergeDescendants = false) {
        // Unplaced content would otherwise stay in the semantics tree, where screen readers could
        // still reach it.
        if (!visible) {
            hideFromAccessibility()
        }
    }

@Composable
private fun CategoryRoutePlaceholder(
    language: FeedLanguage,
    isLoading: Boolean,
    hasError: Boolean,
    isVisible: Boolean,
    onBack: () -> Unit,
    retry: () -> Unit,
) {
    // Every language other than RU falls back to the English strings.
    val isRu = language == FeedLanguage.RU
    // Back handling is enabled only while visible, so a hidden placeholder never takes back
    // presses meant for the screen shown.
    BackHandler(enabled = isVisible, onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .navigationVisibility(isVisible)
            .background(FeedBackground)
            .systemBarsPadding()
            .testTag("categories.details.screen"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .testTag("categories.details.back"),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = if (isRu) "Назад" else "Back",
            )
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .padding(32.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While loading, only the spinner shows; retry appears only after loading ends.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.testTag("categories.details.loading"),
                )
            } else {
                // An error message takes precedence over the unavailable message, in either
                // language.
                val message = when {
                    hasError && isRu -> "Не удалось загрузить категорию"
                    hasError -> "Couldn’t load the category"
                    isRu -> "Категория недоступна"
                    else -> "Category unavailable"
                }
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = message,
                        style = MaterialTheme.typography.titleMedium,
                        textAlign = TextAlign.Center,
                    )
                    TextButton(
                        onClick = retry,
                        modifier = Modifier.testTag("categories.details.retry"),
                    ) {
                        Text(if (isRu) "Повторить" else "Retry")
                    }
                }
            }
        }
    }
}
