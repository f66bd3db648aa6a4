/*
 * Starts the app in mock mode with different launch extras and checks what each one changes:
 * Russian texts and articles, sign-in skipped or forced even over a stored session, catalog
 * categories locked by a lower subscription, and held-back articles offered once the feed-updates
 * demo's delay passes. Each test passes onboarding itself by tapping onboarding.start.
 */
package org.elderel.app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.elderel.app.AppDriver
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.SubscriptionTier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** startMock's parameters are the launch extras language, subscription, authenticated and feedUpdatesDemo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MockLaunchExtrasTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The category uuid without its last digit; appending n gives category n, so "${category}4"
     * ends in 000000000004, which works only for n from 0 to 9.
     */
    private val category = "20000000-0000-0000-0000-00000000000"

    @Test
    fun russianAndAuthenticatedSkipSignIn() {
        val driver = AppDriver(compose)
        driver.startMock(language = FeedLanguage.RU, authenticated = true)
        driver.await("Новости без лишнего")
        driver.click("onboarding.start")
        driver.await("Библиотека продлевает часы работы в выходные")
        assertFalse(driver.exists("login.screen"))
        driver.node("Категории").assertExists()
    }

    @Test
    fun authenticatedFalseShowsSignInOverAStoredSession() {
        val driver = AppDriver(compose)
        // Stores a signed-in flag before launch; commit writes it synchronously, so it is already
        // there when the app starts, and the false extra must still win over it.
        driver.app.getSharedPreferences("mock.authentication", Context.MODE_PRIVATE).edit().putBoolean("authenticated", true).commit()
        driver.startMock(authenticated = false)
        driver.click("onboarding.start")
        driver.await("login.screen")
        assertFalse(driver.exists("feed.screen"))
    }

    @Test
    fun aLowerSubscriptionLocksProAndMaxCategories() {
        val driver = AppDriver(compose)
        driver.startMock(subscription = SubscriptionTier.STANDARD, authenticated = true)
        driver.click("onboarding.start")
        driver.click("app.tab.categories")
        driver.await("categories.selected.${category}1")
        // ContentDescription is a list of strings, so a card's name and its lock notice arrive as
        // separate entries.
        fun description(n: Int) = compose.onNodeWithTag("categories.catalog.$category$n").fetchSemanticsNode().config[SemanticsProperties.ContentDescription]
        // Under a Standard subscription, the cards for categories 4 and 7 carry the lock notice,
        // while category 3 carries only its name.
        assertEquals(listOf("Science", "Subscription required"), description(4))
        assertEquals(listOf("Markets", "Subscription required"), description(7))
        assertEquals(listOf("Transport"), description(3))
        // A locked card does not drag onto a followed one.
        driver.drag("categories.catalog.${category}4", "categories.selected.${category}1")
        driver.node("categories.selected.${category}1").assertExists()
        driver.click("categories.catalog.${category}4")
        // Tapping the locked card opens its details, which name the tier it needs and disable both
        // the add and the replace button.
        driver.await("categories.details.limitMessage").assertTextEquals("Requires a Pro subscription.")
        driver.node("categories.details.add").assertIsNotEnabled()
        driver.node("categories.details.replace").assertIsNotEnabled()
    }

    @Test
    fun feedUpdatesDemoOffersTheNewArticlesAfterItsDelay() {
        val driver = AppDriver(compose)
        driver.startMock(authenticated = true, feedUpdatesDemo = true)
        driver.click("onboarding.start")
        // The two newest articles are held back at first, then published after the demo's delay.
        driver.await("Residents plant trees along the river path")
        assertFalse(driver.exists("Library extends weekend hours"))
        assertFalse(driver.exists("feed.newArticles"))
        // Passes 10_000 as the wait limit, which leaves room for the demo's delay to pass.
        driver.await("feed.newArticles", 10_000)
        // Its row opens over 250 ms; a tap before that finds no height to land on.
        driver.advance(500)
        driver.click("feed.newArticles")
        driver.await("Library extends weekend hours")
        driver.node("Clear skies expected through midweek").assertExists()
    }
}
