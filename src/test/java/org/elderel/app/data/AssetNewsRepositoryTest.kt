/*
 * Tests the asset-backed repository under Robolectric, reading paged feeds, catalogs and single
 * articles from the application's bundled data. feed() collects a whole feed by following nextPage
 * from page 1, ten articles at a time, so each test checks the combined result rather than a
 * single page.
 */
package org.elderel.app.data

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssetNewsRepositoryTest {
    private val repository = AssetNewsRepository(ApplicationProvider.getApplicationContext())
    /**
     * Category ids: the first two are the followed ones in the starting catalog, and the third
     * becomes followed only through the replace below.
     */
    private val first = "20000000-0000-0000-0000-000000000001"
    private val second = "20000000-0000-0000-0000-000000000002"
    private val third = "20000000-0000-0000-0000-000000000003"

    private suspend fun feed(language: FeedLanguage, category: String = ALL_CATEGORIES_ID): List<Article> {
        val articles = mutableListOf<Article>()
        var page: Int? = 1
        while (page != null) {
            // All authors and the PRO tier throughout, so only the language and the category vary.
            val result = repository.news(ALL_AUTHORS_ID, category, language, SubscriptionTier.PRO, page, 10)
            assertTrue(result.articles.size <= 10)
            articles += result.articles
            page = result.nextPage
        }
        return articles
    }

    @Test
    fun theFeedPagesThroughTheFollowedCategoriesNewestFirst() = runBlocking {
        for (language in FeedLanguage.entries) {
            val catalog = repository.catalog(language, SubscriptionTier.PRO)
            // The all-categories entry comes first, then the followed categories in their order.
            assertEquals(listOf(ALL_CATEGORIES_ID, first, second), catalog.categories.map { it.id })
            val articles = feed(language)
            // More than 10 articles means at least two pages were combined; the next line checks
            // that no article repeats across them.
            assertTrue(articles.size > 10)
            assertEquals(articles.distinct(), articles)
            assertEquals(setOf(first, second), articles.map { it.categoryId }.toSet())
            assertEquals(articles.sortedByDescending { it.publishedAt }, articles)
            assertTrue(articles.all { it.language == language })
        }
    }

    @Test
    fun followChangesReachTheFeedAndTheCatalogs() = runBlocking {
        // second is swapped for third, then third moves to index 0, which gives the order third,
        // first.
        repository.replaceCategory(second, third)
        repository.reorderCategory(third, 0)
        assertEquals(listOf(third, first), repository.categoriesCatalog(FeedLanguage.RU, SubscriptionTier.PRO).followedCategories.map { it.id })
        assertEquals(setOf(first, third), feed(FeedLanguage.EN).map { it.categoryId }.toSet())
        // An unfollowed category still has its own feed.
        assertEquals(setOf(second), feed(FeedLanguage.EN, second).map { it.categoryId }.toSet())
    }

    @Test
    fun articlesResolveInEitherLanguageAndAnUnknownIdIsNotFound() = runBlocking {
        val russian = feed(FeedLanguage.RU).first()
        assertEquals(russian, repository.article(russian.id))
        // An unknown id throws an ApiException carrying HTTP_STATUS and 404 rather than returning
        // a value.
        val missing = runCatching { repository.article("00000000-0000-0000-0000-000000000000") }.exceptionOrNull() as ApiException
        assertEquals(ApiErrorCode.HTTP_STATUS to 404, missing.code to missing.statusCode)
    }
}
