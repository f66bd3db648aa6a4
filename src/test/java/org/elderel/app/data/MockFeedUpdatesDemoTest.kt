package org.elderel.app.data

import java.time.Instant
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class MockFeedUpdatesDemoTest {
    private val matches = List(5) { Article("n$it", "a", "c", "t", "b", Instant.ofEpochSecond(100L - it)) }

    @Test
    fun holdsBackTheNewestOnFirstLoadAndRevealsThemOnce() = runTest {
        val demo = MockFeedUpdatesDemo(
            repository = unused(),
            scope = backgroundScope,
            matchingArticles = { _, _, _, _ -> matches },
            delayMillis = 1_000,
        )
        suspend fun ids(page: Int = 1, size: Int = 10) =
            demo.news(ALL_AUTHORS_ID, ALL_CATEGORIES_ID, FeedLanguage.EN, SubscriptionTier.PRO, page, size).articles.map { it.id }

        assertEquals(listOf("n2", "n3", "n4"), ids())
        assertEquals(listOf("n3"), ids(page = 2, size = 1))
        assertEquals(0, demo.publicationRevision.value)
        advanceTimeBy(1_001)
        runCurrent()
        assertEquals(1, demo.publicationRevision.value)
        assertEquals(matches.map { it.id }, ids())
        // Hiding happens once per instance.
        demo.publishPendingArticles()
        assertEquals(1, demo.publicationRevision.value)
    }

    private fun unused(): NewsRepository = java.lang.reflect.Proxy.newProxyInstance(
        NewsRepository::class.java.classLoader, arrayOf(NewsRepository::class.java),
    ) { _, _, _ -> error("not used") } as NewsRepository
}
