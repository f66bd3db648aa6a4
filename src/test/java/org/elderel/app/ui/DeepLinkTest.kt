/*
 * Starts MainActivity in Robolectric with article links as the launch intent against a local API
 * server started by AppDriver. It checks which article screen appears. The article opens only once
 * onboarding and sign-in are done. The second test also shows that a bad link leads nowhere and
 * that a new activity with a restored session needs only the onboarding step.
 */
package org.elderel.app.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Article links as the launch intent's data (ACTION_VIEW) through MainActivity, against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val article = "e1000000-0000-4000-8000-000000000003"

    /**
     * ACTION_VIEW with the URL as data, the form in which Android delivers an opened link.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    private fun AppDriver.awaitArticle() {
        await("article.screen")
        await("article.title").assertTextEquals("New comet seen from Earth")
    }

    @Test
    fun webLinkOpensTheArticleAfterSignIn() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain(link("https://www.portal-one.example/articles/$article"))
            driver.click("onboarding.start")
            driver.click("login.google")
            driver.awaitArticle()
        }
    }

    @Test
    fun appLinkOpensTheArticleAfterRestoreAnInvalidOneNothing() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            val first = driver.startMain(link("elderel://article/not-an-article"))
            driver.signIn()
            // Gives the app a second to act, so the missing article screen means the link was
            // ignored rather than not yet shown.
            driver.advance(1_000)
            assertFalse(driver.exists("article.screen"))
            // Takes the first activity through its whole shutdown, so the second link reaches a
            // new activity.
            first.pause().stop().destroy()
            // Upper case here checks that this path also matches the id without regard to case.
            driver.startMain(link("elderel://article/${article.uppercase()}"))
            // The session is restored: past onboarding, no sign-in.
            driver.click("onboarding.start")
            driver.awaitArticle()
        }
    }
}
