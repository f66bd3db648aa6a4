/*
 * Collects the session state and passes it to AppContent, along with the repository, the article
 * routing callbacks and the identity token supplier.
 */
package org.elderel.app.ui

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsRepository
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRouteRequest

/**
 * Hosts AppContent once onboarding is done; login images are prefetched on each entry to
 * SIGNED_OUT.
 */
@Composable
fun AppShell(
    model: AppSessionViewModel,
    repository: NewsRepository,
    initialArticleRequest: ArticleRouteRequest?,
    onArticleRequestConsumed: (ArticleRouteRequest) -> Unit,
    identityToken: suspend () -> String?,
    prefetchLoginImages: suspend () -> Unit,
    publicationRevision: Int,
) {
    // Collection pauses while the lifecycle is below STARTED. The State itself is passed down, so
    // AppContent reads value only where it branches.
    val state = model.state.collectAsStateWithLifecycle()
    // Any language other than RU renders English. AppContent starts onSignedOut once per
    // signed-out generation.
    AppContent(
        russian = state.value.language == FeedLanguage.RU,
        model = model,
        state = state,
        repository = repository,
        request = initialArticleRequest,
        onSignedOut = { runPrefetchLoginImages(prefetchLoginImages) },
        onSignIn = identityToken,
        consumeArticleRoute = onArticleRequestConsumed,
        publicationRevision = publicationRevision,
    )
}
