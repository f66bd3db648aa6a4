/*
 * Wraps a NewsRepository and delegates every call except news, which on the first page-1 load with
 * more than one match hides up to two leading articles and launches a delayed reveal in the given
 * scope. A Mutex guards the hidden ids and flags shared by news and publishPendingArticles.
 * Revealing clears the hidden set and increments publicationRevision, so collectors can reload the
 * feed.
 */
package org.elderel.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MockFeedUpdatesDemo(
    repository: NewsRepository,
    private val scope: CoroutineScope,
    private val matchingArticles: suspend (
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ) -> List<Article>,
    private val delayMillis: Long = DEFAULT_DELAY_MILLIS,
) : NewsRepository by repository {
    /**
     * Uses the asset repository's own matchingArticles as the article source.
     */
    constructor(
        repository: AssetNewsRepository,
        scope: CoroutineScope,
        delayMillis: Long = DEFAULT_DELAY_MILLIS,
    ) : this(
        repository = repository,
        scope = scope,
        matchingArticles = repository::matchingArticles,
        delayMillis = delayMillis,
    )

    private val gate = Mutex()
    private val publications = MutableStateFlow(0)
    private var hiddenIds: Set<String> = emptySet()
    /**
     * Set once and never cleared, so articles are held back at most once per instance.
     */
    private var hasScheduledPublication = false
    private var hasPendingPublication = false
    private var publicationTask: Job? = null

    val publicationRevision: StateFlow<Int> = publications.asStateFlow()

    override suspend fun news(
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int,
        pageSize: Int,
    ): NewsPage {
        currentCoroutineContext().ensureActive()
        paginationOffset(page = page, pageSize = pageSize)
        val matches = matchingArticles(authorId, categoryId, language, subscription)
        // Cancellation is rechecked after each suspension, including after the lock is taken, so a
        // cancelled caller gets no page.
        currentCoroutineContext().ensureActive()

        gate.withLock {
            currentCoroutineContext().ensureActive()
            // On the first page load, hold back up to two leading articles (always leaving one visible)
            // and reveal them after a delay to simulate new publications arriving.
            if (page == 1 && !hasScheduledPublication && matches.size > 1) {
                // With five matches, min(2, 4) hides two and shows three; with two matches, min(2,
                // 1) hides one.
                hiddenIds = matches.take(minOf(2, matches.size - 1)).map(Article::id).toSet()
                hasScheduledPublication = true
                hasPendingPublication = true
                publicationTask = scope.launch {
                    delay(delayMillis)
                    publishPendingArticles()
                }
            }

            return pageOf(
                articles = matches.filterNot { it.id in hiddenIds },
                page = page,
                pageSize = pageSize,
            )
        }
    }

    internal suspend fun publishPendingArticles() {
        gate.withLock {
            // Makes reveals idempotent: the timer and a direct call cannot both increment the
            // revision.
            if (!hasPendingPublication) return
            hiddenIds = emptySet()
            hasPendingPublication = false
            // Stops the pending timer when the reveal is triggered directly before the delay ends.
            publicationTask?.cancel()
            publicationTask = null
            publications.value += 1
        }
    }

    private companion object {
        const val DEFAULT_DELAY_MILLIS = 8_000L
    }
}
