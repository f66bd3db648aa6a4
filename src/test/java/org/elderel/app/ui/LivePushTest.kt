/*
 * Tests push end to end in Robolectric: MainActivity talks to a local API server while the test
 * answers the permission prompt, rotates FCM tokens, delivers messages and taps notifications.
 * start and stop create and shut the server around each test. Each test begins with
 * signInAllowingPush, which grants the permission and waits in awaitRegistration. The wait ends
 * once the server holds one session with a device token and the push.registration prefs hold one
 * binding naming that session. Tests then check that both the server and that local binding follow
 * each change.
 */
package org.elderel.app.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties.StateDescription
import androidx.compose.ui.test.SemanticsMatcher.Companion.expectValue
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import org.elderel.app.AppDriver
import org.elderel.app.MainActivity
import org.elderel.stub.ApiStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** Push through MainActivity against the API stand-in; the test does what FCM and the system UI would. */
@RunWith(RobolectricTestRunner::class)
class LivePushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val article = "e1000000-0000-4000-8000-000000000003"
    private lateinit var server: ApiStubServer
    private lateinit var driver: AppDriver
    /**
     * Set by signInAllowingPush, so every test calls it before using main.
     */
    private lateinit var main: ActivityController<MainActivity>

    @Before
    fun start() {
        server = AppDriver.startServer()
        driver = AppDriver(compose)
    }

    @After
    fun stop() = server.stop()

    @Test
    fun permissionAskedOnceAndAllowRegistersTheToken() {
        signInAllowingPush()
        // Kept so the later assertSame shows no second permission request was made.
        val request = shadowOf(main.get()).lastRequestedPermission
        // Revoked in the system settings: back in the app it is not asked again, and push is unregistered.
        shadowOf(driver.app).denyPermissions(POST_NOTIFICATIONS)
        // Pause and resume let the activity see the revoked permission, as coming back from
        // settings would.
        main.pause().resume()
        // Both the server's device token and the local binding must be removed.
        driver.until { server.sessionsWithDeviceToken().isEmpty() && binding() == null }
        assertSame(request, shadowOf(main.get()).lastRequestedPermission)
    }

    @Test
    fun newTokenIsRegisteredByTheSyncWorker() {
        val (session, old) = signInAllowingPush()
        driver.rotatePushToken()
        // The server must hold the rotated token for the same session, not the one from sign-in.
        assertEquals(FirebaseMessaging.getInstance().token.result, server.sessionsWithDeviceToken()[session])
        assertNotEquals(old, server.sessionsWithDeviceToken()[session])
    }

    @Test
    fun dataMessageOfTheSessionIsShownOthersIgnored() {
        val (session) = signInAllowingPush()
        driver.deliverPush(message(session, article))
        // A message naming another session produces no notification.
        driver.deliverPush(message(UUID.randomUUID().toString(), article))
        // The gcm.n.title key makes this a message the system shows by itself, so the app adds
        // none. single() then proves only the first message was shown.
        driver.deliverPush(message(session, "e1000000-0000-4000-8000-000000000001") + ("gcm.n.title" to "Shown by the system"))
        val shown = notifications().single()
        assertEquals("Comet", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Seen tonight", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tapOpensTheArticleOnlyInItsSession() {
        val (session) = signInAllowingPush()
        driver.deliverPush(message(session, article))
        // The notification's saved intent is sent to the running activity, as the system does on a
        // tap.
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        main.newIntent(Intent(tap))
        driver.await("article.screen")
        driver.node("article.title").assertTextEquals("New comet seen from Earth")
        driver.click("article.back")
        signOut()
        driver.click("login.google")
        // Signing in again creates a new session, so the same tap must now open nothing.
        awaitRegistration()
        main.newIntent(Intent(tap))
        driver.advance(1_000)
        assertFalse(driver.exists("article.screen"))
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun articlePublishedOnTheServerReachesTheNewArticlesButton() {
        val (session) = signInAllowingPush()
        driver.await("Parliament passes the budget")
        // The newsroom publishes in a followed category (the stand-in's route outside the API).
        val publish = URL("http://127.0.0.1:${server.port()}/stub/articles").openConnection() as HttpURLConnection
        publish.requestMethod = "POST"
        publish.doOutput = true
        publish.outputStream.use {
            it.write(JSONObject().put("languageCode", "en").put("authorUUID", "a0000000-0000-4000-8000-000000000003")
                .put("categoryUUID", "c0000000-0000-4000-8000-000000000001").put("title", "Budget signed into law")
                .put("body", "The president signed the budget.").toString().toByteArray())
        }
        // The server returns the new article's uuid, which becomes the push payload.
        val published = JSONObject(publish.inputStream.readBytes().decodeToString()).getJSONObject("item").getString("uuid")
        driver.deliverPush(message(session, published))
        // The new article is not put into the list yet; only the button's state reports the count.
        driver.await("feed.newArticles").assert(expectValue(StateDescription, "New publications: 1"))
        assertFalse(driver.exists("Budget signed into law"))
        // Its row opens over 250 ms; a tap before that finds no height to land on.
        driver.advance(500)
        driver.click("feed.newArticles")
        // Compares vertical positions: after the tap the new article must sit above the older
        // headline.
        val top = { text: String -> driver.await(text).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Budget signed into law") < top("Parliament passes the budget"))
    }

    @Test
    fun signOutRemovesTheBindingAndDeletesTheToken() {
        val (_, token) = signInAllowingPush()
        signOut()
        driver.until { server.sessionsWithDeviceToken().isEmpty() && binding() == null }
        // The FCM token must change, showing the old one was deleted.
        driver.until { FirebaseMessaging.getInstance().token.result != token }
    }

    /** Sign-in, the permission request answered with allow; returns the stand-in's session and its token. */
    private fun signInAllowingPush(): Pair<String, String> {
        main = driver.startMain()
        driver.signIn()
        val activity = main.get()
        // Polled because the permission request comes some time after sign-in.
        driver.until { shadowOf(activity).lastRequestedPermission != null }
        // Only the notification permission is requested.
        assertEquals(listOf(POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        driver.answerPermission(activity, granted = true)
        return awaitRegistration()
    }

    private fun awaitRegistration(): Pair<String, String> {
        // Requires exactly one session with a token and exactly one stored binding, so a leftover
        // from an earlier session fails the wait.
        driver.until { server.sessionsWithDeviceToken().size == 1 && binding() != null }
        val (session, token) = server.sessionsWithDeviceToken().entries.single()
        // The binding is JSON whose sessionUUID must equal the server's session, tying local state
        // to it.
        assertEquals(session, JSONObject(binding()!!).getString("sessionUUID"))
        return session to token
    }

    /**
     * Returns the one string in the push.registration prefs, or null if there are none or several.
     */
    private fun binding() =
        driver.app.getSharedPreferences("push.registration", 0).all.values.filterIsInstance<String>().singleOrNull()

    private fun signOut() {
        driver.click("app.tab.profile")
        driver.click("profile.signOut")
        driver.await("login.screen")
    }

    /**
     * type and articleUUID match what ArticleRoute.parse accepts. sessionUUID decides whether the
     * message is shown, and title and body become the notification's texts.
     */
    private fun message(session: String, article: String) = mapOf(
        "type" to "articlePublished", "articleUUID" to article, "sessionUUID" to session, "title" to "Comet", "body" to "Seen tonight",
    )

    /**
     * Every notification the app has posted, read from the shadow NotificationManager.
     */
    private fun notifications() = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications
}
