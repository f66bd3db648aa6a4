package org.elderel.app.ui

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import kotlin.concurrent.thread
import org.elderel.app.AppDriver
import org.elderel.app.MainActivity
import org.elderel.app.push.ElderelMessagingService
import org.elderel.stub.ApiStubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Push through MainActivity against the API stand-in; the test does what FCM and the system UI would. */
@RunWith(RobolectricTestRunner::class)
class LivePushTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val article = "e1000000-0000-4000-8000-000000000003"
    private lateinit var server: ApiStubServer
    private lateinit var driver: AppDriver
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
        val request = shadowOf(main.get()).lastRequestedPermission
        // Revoked in the system settings: back in the app it is not asked again, and push is unregistered.
        shadowOf(driver.app).denyPermissions(POST_NOTIFICATIONS)
        main.pause().resume()
        until { server.sessionsWithDeviceToken().isEmpty() && binding() == null }
        assertSame(request, shadowOf(main.get()).lastRequestedPermission)
    }

    @Test
    fun newTokenIsRegisteredByTheSyncWorker() {
        val (session, old) = signInAllowingPush()
        // FCM rotates the token (the stand-in's next one is new) and tells the service.
        FirebaseMessaging.getInstance().deleteToken()
        Robolectric.buildService(ElderelMessagingService::class.java).create().get().onNewToken("rotated")
        until { networkUp(); server.sessionsWithDeviceToken()[session].let { it != null && it != old } }
    }

    @Test
    fun dataMessageOfTheSessionIsShownOthersIgnored() {
        val (session) = signInAllowingPush()
        deliver(message(session, article))
        deliver(message(UUID.randomUUID().toString(), article))
        deliver(message(session, "e1000000-0000-4000-8000-000000000001") + ("gcm.n.title" to "Shown by the system"))
        val shown = notifications().single()
        assertEquals("Comet", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Seen tonight", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun tapOpensTheArticleOnlyInItsSession() {
        val (session) = signInAllowingPush()
        deliver(message(session, article))
        val tap = shadowOf(notifications().single().contentIntent).savedIntent
        main.newIntent(Intent(tap))
        driver.await("article.screen")
        driver.node("article.title").assertTextEquals("New comet seen from Earth")
        driver.click("article.back")
        signOut()
        driver.click("login.google")
        awaitRegistration()
        main.newIntent(Intent(tap))
        driver.advance(1_000)
        assertFalse(driver.exists("article.screen"))
    }

    @Test
    fun signOutRemovesTheBindingAndDeletesTheToken() {
        val (_, token) = signInAllowingPush()
        signOut()
        until { server.sessionsWithDeviceToken().isEmpty() && binding() == null }
        until { FirebaseMessaging.getInstance().token.result != token }
    }

    /** The system's part: the device's network has internet (Robolectric's default network has not). */
    private fun networkUp() {
        val connectivity = driver.app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = NetworkCapabilities.Builder(connectivity.getNetworkCapabilities(network)!!)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).build()
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities); it.onBlockedStatusChanged(network, false) }
    }

    /** The push runtime is one per process; each test is a new process. */
    /** Sign-in, the permission request answered with allow; returns the stand-in's session and its token. */
    private fun signInAllowingPush(): Pair<String, String> {
        main = driver.startMain()
        driver.signIn()
        val activity = main.get()
        until { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        shadowOf(driver.app).grantPermissions(POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        return awaitRegistration()
    }

    private fun awaitRegistration(): Pair<String, String> {
        until { server.sessionsWithDeviceToken().size == 1 && binding() != null }
        val (session, token) = server.sessionsWithDeviceToken().entries.single()
        assertEquals(session, JSONObject(binding()!!).getString("sessionUUID"))
        return session to token
    }

    private fun binding() =
        driver.app.getSharedPreferences("push.registration", 0).all.values.filterIsInstance<String>().singleOrNull()

    private fun signOut() {
        driver.click("app.tab.profile")
        driver.click("profile.signOut")
        driver.await("login.screen")
    }

    private fun message(session: String, article: String) = mapOf(
        "type" to "articlePublished", "articleUUID" to article, "sessionUUID" to session, "title" to "Comet", "body" to "Seen tonight",
    )

    /** As FCM does: the message reaches the service off the main thread. */
    private fun deliver(data: Map<String, String>) {
        val service = Robolectric.buildService(ElderelMessagingService::class.java).create().get()
        val message = RemoteMessage(bundleOf(*data.toList().toTypedArray()))
        val delivery = thread { service.onMessageReceived(message) }
        while (delivery.isAlive) driver.advance(16)
    }

    private fun notifications() = shadowOf(driver.app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun until(condition: () -> Boolean) {
        for (step in 0..100) if (condition()) return else driver.advance(100)
        error("Condition not met in 10 s")
    }
}
