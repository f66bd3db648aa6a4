package org.elderel.app.data

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class NewsSelectionTest {
    private fun category(id: String, tier: SubscriptionTier = SubscriptionTier.STANDARD) =
        NewsCategory(id, id, "", null, requiredTier = tier)

    private fun article(id: String, author: String, category: String, at: Long) =
        Article(id, author, category, id, "", Instant.ofEpochSecond(at))

    private val followed = category("c1")
    private val unfollowed = category("c2")
    private val locked = category("c3", SubscriptionTier.MAX)
    private val catalog = NewsCatalog(
        authors = listOf(Author(ALL_AUTHORS_ID, "All", "", null), Author("a1", "", "", null), Author("a2", "", "", null, SubscriptionTier.PRO)),
        categories = listOf(allCategoriesOption(FeedLanguage.EN), followed),
        allCategories = listOf(followed, unfollowed, locked),
    )
    private val articles = listOf(
        article("x1", "a1", "c1", 10),
        article("x2", "a1", "c1", 30),
        article("x3", "a1", "c2", 20),
        article("x4", "a2", "c1", 40),
        article("x5", "a1", "c3", 50),
        article("x0", "a1", "c1", 30),
    )

    private fun ids(author: String, category: String, tier: SubscriptionTier = SubscriptionTier.PRO) =
        selectNews(articles, catalog, author, category, tier).map { it.id }

    @Test
    fun allCategoriesMeansTheFollowedOnesAndOneIdSearchesEveryCategory() {
        // Newest first; the same instant falls back to the descending id.
        assertEquals(listOf("x4", "x2", "x0", "x1"), ids(ALL_AUTHORS_ID, ALL_CATEGORIES_ID))
        assertEquals(listOf("x3"), ids(ALL_AUTHORS_ID, "c2"))
        assertEquals(listOf("x2", "x0", "x1"), ids("a1", ALL_CATEGORIES_ID))
    }

    @Test
    fun lockedCategoriesAndAuthorsNeverMatch() {
        assertEquals(emptyList<String>(), ids(ALL_AUTHORS_ID, "c3"))
        assertEquals(listOf("x5"), ids(ALL_AUTHORS_ID, "c3", SubscriptionTier.MAX))
        assertEquals(emptyList<String>(), ids("a2", ALL_CATEGORIES_ID, SubscriptionTier.STANDARD))
    }

    @Test
    fun pagesAndTheirLimits() {
        val items = List(25) { article("$it", "a1", "c1", it.toLong()) }
        assertEquals(listOf(3, 10), pageOf(items, 2, 10).let { listOf(it.nextPage, it.articles.size) })
        assertEquals(5, pageOf(items, 3, 10).articles.size)
        assertNull(pageOf(items, 3, 10).nextPage)
        assertEquals(NewsPage(emptyList(), null), pageOf(items, 4, 10))
        for ((page, size) in listOf(0 to 10, 1 to 0, 1 to 101, 30_000_000 to 100)) {
            assertThrows(ApiException::class.java) { paginationOffset(page, size) }
        }
    }
}
