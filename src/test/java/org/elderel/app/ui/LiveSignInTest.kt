/*
 * Checks the session handling of the live app in Robolectric against a local API server. It covers
 * sign-in and restore, image prefetch on the sign-in screen, sign-out, account deletion, a session
 * ended on the server, and a profile that cannot load. Tests drive MainActivity through AppDriver
 * and confirm effects with serverCall, using the token read from the app's encrypted store. They
 * expect 200 while a session lives and 401 once it has ended. The last test swaps servers mid-run
 * to cover a server that is down or a session it does not know.
 */
package org.elderel.app.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.elderel.app.AppDriver
import org.elderel.stub.ApiStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The session jobs of the live (development) build through MainActivity against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class LiveSignInTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun signInThenTheNextStartRestoresTheSession() {
        AppDriver.startServer().use { server ->
            val driver = AppDriver(compose)
            val first = driver.startMain()
            driver.await("onboarding.screen")
            driver.click("onboarding.start")
            driver.await("login.screen")
            driver.click("login.google")
            driver.await("Parliament passes the budget")
            // The stand-in made a user and a session for the token the app keeps.
            assertEquals(200, serverCall("panel/profile", driver.token()).first)

            // The new activity must reach the feed with the stored session. The count below shows
            // only one Google sign-in reached the server.
            driver.restart(first)
            driver.click("onboarding.start")
            driver.await("Parliament passes the budget")
            assertEquals(1, server.requests().count { it.startsWith("POST /api/v1/auth/google/sessions") })
        }
    }

    @Test
    fun signInScreenPrefetchesTheCatalogImages() {
        AppDriver.startServer().use { server ->
            val driver = AppDriver(compose)
            driver.startMain()
            driver.click("onboarding.start")
            driver.await("login.screen")
            // Reads both catalogs from the server directly and turns each imageURL into the log
            // line "GET " plus that URL.
            val images = listOf("authors", "article_categories").flatMap { catalog ->
                val items = serverCall("space/$catalog", null).second.getJSONArray("items")
                List(items.length()) { "GET " + items.getJSONObject(it).getString("imageURL") }
            }
            // A fixed count of ten keeps an empty catalog from making containsAll pass on nothing.
            assertEquals(10, images.size)
            // Polled, since the prefetch runs while the sign-in screen is shown.
            driver.until { server.requests().containsAll(images) }
            for (catalog in listOf("authors", "article_categories")) {
                // Each catalog was fetched as a first page of 24.
                assertTrue(catalog, "GET /api/v1/space/$catalog?pagination[page]=1&pagination[perPage]=24" in server.requests())
            }
        }
    }

    @Test
    fun signOutEndsTheServerSession() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            val token = driver.token()
            driver.click("app.tab.profile")
            driver.click("profile.signOut")
            driver.await("login.screen")
            // The local token is cleared, and the old token then gets 401, so the server session
            // ended too.
            assertNull(driver.token())
            assertEquals(401, serverCall("panel/profile", token).first)
        }
    }

    @Test
    fun deleteAccountAfterConfirmation() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            val token = driver.token()
            // Kept to compare with the account made by the next sign-in.
            val user = serverCall("panel/profile", token).second.getJSONObject("item").getString("uuid")
            driver.click("app.tab.profile")
            driver.click("profile.accountMenu")
            driver.click("profile.deleteAccount")
            driver.await("Delete account?")
            driver.click("profile.confirmDelete")
            driver.await("login.screen")
            assertNull(driver.token())
            assertEquals(401, serverCall("panel/profile", token).first)
            // The account is gone: the same Google account signs in as a new user.
            driver.click("login.google")
            driver.await("feed.screen")
            assertNotEquals(user, serverCall("panel/profile", driver.token()).second.getJSONObject("item").getString("uuid"))
        }
    }

    @Test
    fun sessionEndedBehindTheAppsBackReturnsToSignIn() {
        AppDriver.startServer().use {
            val driver = AppDriver(compose)
            driver.startMain()
            driver.signIn()
            driver.await("Parliament passes the budget")
            // Ends the session on the server with the app's own token, without the app taking
            // part.
            assertEquals(200, serverCall("panel/sessions", driver.token(), "DELETE").first)
            // Tapping an author loads the feed with the dead token. The 401 must make the app drop
            // its token and show sign-in.
            driver.click("feed.author.a0000000-0000-4000-8000-000000000002")
            driver.await("login.screen")
            assertNull(driver.token())
        }
    }

    @Test
    fun profileErrorRetriesAndGoesBackToSignIn() {
        // The driver and activity outlive two server instances in this test.
        val driver = AppDriver(compose)
        var activity = driver.startMain()
        // The next start finds the server down, so the profile can't load.
        fun restartWithServerDown(server: ApiStubServer) {
            server.stop()
            // restart returns the new activity controller, which the next restart needs.
            activity = driver.restart(activity)
            driver.click("onboarding.start")
            driver.await("Couldn’t load your profile")
        }
        AppDriver.startServer().use { server ->
            driver.signIn()
            restartWithServerDown(server)
        }
        // The second server has no record of the session signed in on the first.
        AppDriver.startServer().use { server ->
            // Retry reaches a new stand-in, which doesn't know the session: back to sign-in.
            driver.click("profile.retry")
            driver.await("login.screen")
            assertNull(driver.token())
            driver.click("login.google")
            driver.await("feed.screen")
            // Fails the start again, this time to leave through the back-to-sign-in link instead
            // of retry.
            restartWithServerDown(server)
        }
        // Clicked by its text while the server is stopped: leaving the error screen must still
        // clear the token.
        driver.click("Back to sign in")
        driver.await("login.screen")
        assertNull(driver.token())
    }
}
