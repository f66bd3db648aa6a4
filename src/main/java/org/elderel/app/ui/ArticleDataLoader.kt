/*
 * Launches two independent coroutines in the caller's scope and returns at once: one stores the
 * article for articleId in articleState, the other stores the catalog for the given language and
 * subscription in catalogState. Unauthorized API errors from either go through the shared
 * BooleanRef, which skips the callback once it is set; other errors set that request's own failure
 * flag.
 */
package org.elderel.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier

// Reports the expired session to the caller only once per load.
private fun Ref.BooleanRef.expireSession(sessionExpired: State<() -> Unit>) {
    if (element) return
    element = true
    // The State is read at call time, so the callback it holds at that moment is the one invoked.
    sessionExpired.value()
}

internal fun CoroutineScope.loadArticleData(
    repository: NewsRepository,
    articleId: String,
    articleState: MutableState<Article?>,
    reportedSessionExpiration: Ref.BooleanRef,
    sessionExpired: State<() -> Unit>,
    articleFailed: MutableState<Boolean>,
    currentLanguage: FeedLanguage,
    subscription: SubscriptionTier,
    catalogState: MutableState<NewsCatalog?>,
    metadataFailed: MutableState<Boolean>
) {
    launch {
        try {
            val loadedArticle = repository.article(articleId)
            // Throws if the scope was cancelled during the request, so a late article is not
            // stored.
            ensureActive()
            articleState.value = loadedArticle
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // An unauthorized error leaves articleFailed unset and only reports session expiry.
            if (exception is ApiException && exception.code == ApiErrorCode.UNAUTHORIZED) {
                reportedSessionExpiration.expireSession(sessionExpired)
            } else {
                articleFailed.value = true
            }
        }
    }
    launch {
        try {
            val loadedCatalog = repository.catalog(currentLanguage, subscription)
            ensureActive()
            catalogState.value = loadedCatalog
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            if (exception is ApiException && exception.code == ApiErrorCode.UNAUTHORIZED) {
                reportedSessionExpiration.expireSession(sessionExpired)
            } else {
                metadataFailed.value = true
            }
        }
    }
}
