package org.elderel.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import java.io.IOException
import org.elderel.app.AppDriver
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsPage
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MockCategoriesTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun id(n: Int) = "20000000-0000-0000-0000-00000000000$n"

    private fun AppDriver.openCategories(news: (NewsRepository) -> NewsRepository = { it }): AppDriver = apply {
        startMock(authenticated = true, news = news)
        click("onboarding.start")
        click("app.tab.categories")
        await("categories.selected.${id(1)}")
    }

    /** The followed categories' numbers top to bottom, "freeSlot" for the free slot. */
    private fun AppDriver.followed(): List<String> = ((1..9).map { "categories.selected.${id(it)}" } + "categories.freeSlot")
        .filter(::exists).sortedBy { node(it).fetchSemanticsNode().boundsInRoot.top }
        .map { it.substringAfterLast('.').removePrefix(id(0).dropLast(1)) }

    /** The mock data with no network while offline: pages after the first and unfollows fail. */
    private class Offline(private val data: NewsRepository) : NewsRepository by data {
        var offline = true
        val pages = mutableListOf<Pair<String, Int>>()

        override suspend fun news(
            authorId: String, categoryId: String, language: FeedLanguage, subscription: SubscriptionTier, page: Int, pageSize: Int,
        ): NewsPage {
            pages += categoryId to page
            if (offline && page > 1) throw IOException("offline")
            return data.news(authorId, categoryId, language, subscription, page, pageSize)
        }

        override suspend fun removeCategory(categoryId: String) {
            if (offline) throw IOException("offline")
            data.removeCategory(categoryId)
        }
    }

    @Test
    fun dragReplacesUnfollowsFollowsAndReorders() {
        val driver = AppDriver(compose).openCategories()
        assertEquals(listOf("1", "2"), driver.followed())
        // Catalog card onto a followed card: replace in place; the outgoing one returns to the catalog.
        driver.drag("categories.catalog.${id(3)}", "categories.selected.${id(1)}")
        assertEquals(listOf("3", "2"), driver.followed())
        driver.await("categories.catalog.${id(1)}")
        // A followed card out of the row: unfollow, which frees a slot.
        driver.drag("categories.selected.${id(3)}", "categories.catalog.${id(4)}")
        assertEquals(listOf("2", "freeSlot"), driver.followed())
        // At the minimum (1) the last one cannot leave the row.
        driver.drag("categories.selected.${id(2)}", "categories.catalog.${id(4)}")
        assertEquals(listOf("2", "freeSlot"), driver.followed())
        // A catalog card onto the free slot: follow, up to the maximum (2), which removes the slot.
        driver.drag("categories.catalog.${id(4)}", "categories.freeSlot")
        assertEquals(listOf("2", "4"), driver.followed())
        // Within the row: reorder.
        driver.drag("categories.selected.${id(4)}", "categories.selected.${id(2)}")
        assertEquals(listOf("4", "2"), driver.followed())
        // The feed's category slots follow the changes.
        driver.click("app.tab.feed")
        driver.await("feed.category.${id(4)}")
        assertFalse(driver.exists("feed.category.${id(1)}"))
        val slots = listOf(4, 2).map { driver.node("feed.category.${id(it)}").fetchSemanticsNode().boundsInRoot.left }
        assertEquals(slots.sorted(), slots)
    }

    @Test
    fun detailsShowTheCategoryFeedAndTheirButtonsChangeFollows() {
        val driver = AppDriver(compose).openCategories()
        // Local news pages through its own 12 articles only.
        driver.click("categories.selected.${id(1)}")
        driver.await("categories.details.title").assertTextEquals("Local news")
        driver.await("Library extends weekend hours")
        assertFalse(driver.exists("Clear skies expected through midweek"))
        driver.scrollDetails()
        driver.await("District council meets in the renovated hall", 1_000)
        driver.click("categories.details.back")
        // Transport, unfollowed, with both slots taken: Subscribe is off, Replace offers the followed ones.
        driver.click("categories.catalog.${id(3)}")
        driver.await("categories.details.title").assertTextEquals("Transport")
        driver.await("Two bus routes change from Monday")
        driver.node("categories.details.add").assertIsNotEnabled()
        driver.click("categories.details.replace")
        driver.click("categories.details.replace.${id(1)}")
        driver.await("categories.selected.${id(3)}")
        driver.awaitGone("categories.details.screen")
        assertEquals(listOf("3", "2"), driver.followed())
        // Unsubscribe from a followed one.
        driver.click("categories.selected.${id(2)}")
        driver.click("categories.details.remove")
        driver.await("categories.freeSlot")
        assertEquals(listOf("3", "freeSlot"), driver.followed())
        // The last followed one cannot be unsubscribed: the minimum is shown.
        driver.click("categories.selected.${id(3)}")
        driver.await("categories.details.limitMessage").assertTextEquals("Minimum number of selected categories: 1.")
        driver.node("categories.details.remove").assertIsNotEnabled()
        driver.click("categories.details.back")
        // With a free slot, Subscribe follows.
        driver.click("categories.catalog.${id(5)}")
        driver.await("categories.details.add").assertIsEnabled()
        driver.click("categories.details.add")
        driver.await("categories.selected.${id(5)}")
        assertEquals(listOf("3", "5"), driver.followed())
    }

    @Test
    fun detailsRecoverFromAFailedPageAndAFailedUnfollow() {
        lateinit var data: Offline
        val driver = AppDriver(compose).openCategories { Offline(it).also { offline -> data = offline } }
        driver.click("categories.selected.${id(1)}")
        driver.await("Library extends weekend hours")
        val actionsToFeed = driver.gapAbove("categories.details.remove")
        // The unfollow fails: the alert sits as far above the articles as the buttons did.
        driver.click("categories.details.remove")
        driver.await("categories.details.error").assertTextEquals("Could not update categories. Please try again.")
        assertEquals(actionsToFeed, driver.gapAbove("categories.details.error"), 2f)
        // The second page fails; Retry loads that page, not the first again.
        driver.scrollDetails()
        driver.await("categories.articles.pagination.error")
        data.offline = false
        driver.compose.onNode(hasText("Retry") and hasAnyAncestor(hasTestTag("categories.articles.pagination.error")), useUnmergedTree = true)
            .performClick()
        driver.advance()
        driver.scrollDetails()
        driver.await("District council meets in the renovated hall", 1_000)
        assertEquals(1, data.pages.count { it == id(1) to 1 })
    }

    private fun AppDriver.scrollDetails() = repeat(4) { swipe("categories.details.scroll.${id(1)}", up = true) }

    /** Pixels from the bottom of the node to the top of the category's first article. */
    private fun AppDriver.gapAbove(tag: String): Float =
        node("feed.article.40000000-0000-0000-0001-000000000001").fetchSemanticsNode().boundsInRoot.top -
            node(tag).fetchSemanticsNode().boundsInRoot.bottom
}
