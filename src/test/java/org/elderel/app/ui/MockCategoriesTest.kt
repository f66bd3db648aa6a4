package org.elderel.app.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import org.elderel.app.AppDriver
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

    private fun AppDriver.openCategories(): AppDriver = apply {
        startMock(authenticated = true)
        click("onboarding.start")
        click("app.tab.categories")
        await("categories.selected.${id(1)}")
    }

    /** The followed categories' numbers top to bottom, "freeSlot" for the free slot. */
    private fun AppDriver.followed(): List<String> = ((1..9).map { "categories.selected.${id(it)}" } + "categories.freeSlot")
        .filter(::exists).sortedBy { node(it).fetchSemanticsNode().boundsInRoot.top }
        .map { it.substringAfterLast('.').removePrefix(id(0).dropLast(1)) }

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
        repeat(4) {
            driver.node("categories.details.scroll.${id(1)}").performTouchInput { swipeUp(750f, 150f) }
            driver.advance(300)
        }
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
}
