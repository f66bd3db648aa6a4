/*
 * Runs the signed-in live app in Robolectric against a local API server. It covers feed filters,
 * following and ordering categories, category details with sharing and back navigation, and the
 * profile language. Each test starts a server, opens MainActivity through AppDriver and signs in,
 * then drives the UI by test tags and texts. It reads back from the server, either its request log
 * or its API through serverCall with the app's own token, to confirm the app changed server state
 * and not only the screen.
 */
package org.elderel.app.ui

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The feed, categories, article and profile jobs of the live build through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class LiveFeedTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Category ids differ only in the last digit, so tests append a digit to this prefix, and
     * awaitFollows compares those digits.
     */
    private val category = "c0000000-0000-4000-8000-00000000000"

    /** Waits for the stand-in's follows to be these categories in this order (by the last digit of their ids). */
    private fun AppDriver.awaitFollows(vararg expected: Char) = until {
        // Retried by until, so a change the app sends after the screen updates is still caught.
        val items = serverCall("panel/category_follows", token()).second.getJSONArray("items")
        // Keeps the last character of each categoryUUID: follows ending in 1 then 3 give ['1',
        // '3'], which must equal expected in the same order.
        List(items.length()) { items.getJSONObject(it).getString("categoryUUID").last() } == expected.toList()
    }

    @Test
    fun feedFiltersByAuthorAndCategory() {
        AppDriver.startServer().use { server ->
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            // A known headline shows the first feed page has loaded before any filter is tapped.
            driver.await("Parliament passes the budget")
            // Morning Desk in the followed categories (Politics, Science), then in Science only.
            driver.click("feed.author.a0000000-0000-4000-8000-000000000001")
            driver.await("City council meets in public")
            assertFalse(driver.exists("Parliament passes the budget"))
            driver.click("feed.category.${category}3")
            driver.await("Rain breaks the heat wave")
            assertFalse(driver.exists("City council meets in public"))
            // The latest articles request must carry both filters, showing the category tap kept
            // the author filter.
            val last = server.requests().last { it.startsWith("GET /api/v1/panel/articles?") }
            assertTrue(last, "filter[authorUUID]=a0000000-0000-4000-8000-000000000001" in last)
            assertTrue(last, "filter[categoryUUID]=${category}3" in last)
        }
    }

    @Test
    fun categoriesFollowUnfollowReplaceAndReorder() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            driver.click("app.tab.categories")
            driver.await("categories.selected.${category}1")
            driver.awaitFollows('1', '3')
            // Long press on Science and move it onto Politics.
            driver.drag("categories.selected.${category}3", "categories.selected.${category}1")
            driver.advance(500) // the drop settles
            // The server order flips, so the reorder was sent and not only drawn.
            driver.awaitFollows('3', '1')
            driver.click("categories.catalog.${category}2")
            driver.click("categories.details.add")
            driver.await("categories.selected.${category}2")
            // A new follow is appended after the existing ones.
            driver.awaitFollows('3', '1', '2')
            driver.click("categories.selected.${category}2")
            driver.click("categories.details.remove")
            driver.await("categories.catalog.${category}2")
            driver.awaitFollows('3', '1')
            driver.click("categories.catalog.${category}4")
            driver.click("categories.details.replace")
            driver.click("categories.details.replace.${category}1")
            driver.await("categories.selected.${category}4")
            // Replace puts 4 where 1 was, so the order is 3 then 4 and 4 is not appended.
            driver.awaitFollows('3', '4')
        }
    }

    @Test
    fun categoryDetailsArticleShareAndBack() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            driver.click("app.tab.categories")
            driver.click("categories.catalog.${category}2")
            driver.await("categories.details.screen")
            val article = "e1000000-0000-4000-8000-000000000006"
            driver.await("Bread prices stay flat")
            // A main feed headline is absent, showing the details list is limited to this
            // category.
            assertFalse(driver.exists("Parliament passes the budget"))
            driver.click("feed.article.$article")
            driver.await("article.screen")
            driver.await("Bakers say a good harvest has kept flour cheap this year.")
            driver.click("article.share")
            // Sharing starts a chooser whose EXTRA_INTENT wraps the share intent. Its text must be
            // the portal-two link, the one shareUrl gives for EN.
            val chooser = shadowOf(driver.app).nextStartedActivity
            val share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("https://www.portal-two.example/articles/$article", share.getStringExtra(Intent.EXTRA_TEXT))
            driver.click("article.back")
            // Waits for the article screen to be gone first, so the details screen found next is
            // the one left underneath.
            driver.until { !driver.exists("article.screen") }
            driver.await("categories.details.screen")
            driver.click("categories.details.back")
            driver.until { !driver.exists("categories.details.screen") }
            driver.await("categories.catalog.${category}2")
        }
    }

    @Test
    fun profileLanguageSwitchesTextsAndData() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            driver.click("app.tab.profile")
            driver.click("profile.language.russian")
            driver.await("Профиль")
            // The server's profile language must change as well, so the switch was saved, not only
            // applied on screen.
            val profile = serverCall("panel/profile", driver.token()).second.getJSONObject("item")
            assertEquals("ru", profile.getJSONObject("language").getString("code"))
            driver.click("app.tab.feed")
            // The feed headline in Russian shows the articles were loaded again in the new
            // language.
            driver.await("Парламент принял бюджет")
        }
    }
}
