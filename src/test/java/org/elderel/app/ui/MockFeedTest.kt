/*
 * Robolectric Compose tests that run the app's mock mode through AppDriver and check the feed:
 * paging and pull-to-refresh after onboarding and sign-in, the author and category filters, and
 * opening, sharing and leaving an article. Each test builds its own driver and starts the app,
 * then finds nodes by their visible text or by test tags that embed the mock data's uuids.
 */
package org.elderel.app.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.elderel.app.data.FeedLanguage
import org.elderel.app.session.ArticleRoute
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Fixes the emulated screen at 411 by 891 dp, so how many rows fit and how far a swipe scrolls
 * stay the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MockFeedTest {
    /**
     * An empty rule launches no activity; AppDriver starts the app itself and uses the rule to
     * reach its Compose tree.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val first = "Library extends weekend hours"
    private val last = "District council meets in the renovated hall"

    /** Swipes the feed (clear of the tab bar) until the text shows; false if it never does. */
    private fun AppDriver.swipeUntil(text: String, up: Boolean): Boolean {
        // Looks before each of up to 8 swipes and once more after the last, so the text gets 9
        // chances to show.
        repeat(8) {
            if (exists(text)) return true
            swipe("feed.articles", up)
        }
        return exists(text)
    }

    /**
     * Reads the row count that the feed list reports in its semantics; the config lookup throws if
     * the list sets no CollectionInfo.
     */
    private fun AppDriver.rows() = node("feed.articles").fetchSemanticsNode().config[SemanticsProperties.CollectionInfo].rowCount

    @Test
    fun onboardingThenTheFeedPagesAndRefreshes() {
        val driver = AppDriver(compose)
        driver.startMock()
        driver.await("News, nothing extra")
        driver.signIn()
        driver.await(first)
        // These uuids are built by appending one digit, which works for indexes 0 to 9 only; the
        // header must show authors 0 to 5 and categories 0 to 2, and the next check requires
        // category 3 to be absent.
        for (author in 0..5) driver.node("feed.author.10000000-0000-0000-0000-00000000000$author").assertExists()
        for (category in 0..2) driver.node("feed.category.20000000-0000-0000-0000-00000000000$category").assertExists()
        assertFalse(driver.exists("feed.category.20000000-0000-0000-0000-000000000003"))
        // The divider and a first page of 10 articles; scrolling to the end loads the other 14.
        assertEquals(11, driver.rows())
        assertTrue(driver.swipeUntil(last, up = true))
        assertEquals(25, driver.rows())
        // Back at the top, one more pull refreshes down to the first page.
        assertTrue(driver.swipeUntil(first, up = false))
        // At the top, a further downward swipe is a pull-to-refresh, given 700 ms to finish before
        // the rows are counted again.
        driver.swipe("feed.articles", up = false)
        driver.advance(700)
        assertEquals(11, driver.rows())
        driver.node(first).assertExists()
    }

    @Test
    fun filtersByAuthorAndByCategory() {
        val driver = AppDriver(compose)
        driver.startMock(authenticated = true)
        driver.click("onboarding.start")
        driver.await(first)
        // Science Desk wrote one article in each followed category.
        driver.click("feed.author.10000000-0000-0000-0000-000000000003")
        driver.await("Why this autumn was warmer than usual")
        driver.node("School science fair draws record entries").assertExists()
        // The first title is not among author 3's articles, so the author filter hid it.
        assertFalse(driver.exists(first))
        driver.click("feed.category.20000000-0000-0000-0000-000000000001")
        driver.await("School science fair draws record entries")
        assertFalse(driver.exists("Why this autumn was warmer than usual"))
        driver.click("feed.author.10000000-0000-0000-0000-000000000000")
        driver.await(first)
        assertFalse(driver.exists("Clear skies expected through midweek"))
    }

    @Test
    fun anArticleOpensSharesItsLinkAndGoesBack() {
        val driver = AppDriver(compose)
        driver.startMock(authenticated = true)
        driver.click("onboarding.start")
        val id = "40000000-0000-0000-0001-000000000002"
        driver.click("feed.article.title.$id")
        driver.await("article.screen")
        driver.await("article.title").assertTextEquals("Clear skies expected through midweek")
        driver.click("article.share")
        // Robolectric records started activities instead of opening them, so the share tap must
        // have started a chooser, whose wrapped send intent carries the link.
        val chooser = shadowOf(driver.app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(ArticleRoute.shareUrl(id, FeedLanguage.EN), send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/articles/$id"))
        driver.click("article.back")
        driver.awaitGone("article.screen")
        driver.node("feed.article.title.$id").assertExists()
    }
}
