package org.elderel.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.net.URI
import java.time.Duration
import kotlin.concurrent.thread
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier
import org.elderel.app.push.AndroidPushRuntime
import org.elderel.app.push.ElderelMessagingService
import org.elderel.app.session.AppRuntimeConfiguration
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.ui.ElderelApp
import org.elderel.stub.ApiStubServer
import org.elderel.stubs.host.Host
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Drives the app under Robolectric for the launcher and the tests: the host's part, and time moved
 * frame by frame on Compose's clock and the main looper's, since the app has endless animations.
 */
class AppDriver(val compose: ComposeTestRule) {
    val app = RuntimeEnvironment.getApplication()

    init {
        Host.prepare()
        // A new process as far as the app can tell: no push runtime left from an earlier test, and
        // androidx.startup's provider (from the manifest) started, which initialises WorkManager.
        resetProcessState()
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        compose.mainClock.autoAdvance = false
    }

    private fun resetProcessState() =
        AndroidPushRuntime::class.java.getDeclaredField("runtime").apply { isAccessible = true }.set(null, null)

    fun advance(millis: Long = 500) = repeat((millis / 16).toInt().coerceAtLeast(1)) {
        // Background work (I/O, the API stand-in) runs in real time: give it a share of each frame.
        Thread.sleep(6)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        compose.mainClock.advanceTimeByFrame()
    }

    fun node(tagOrText: String): SemanticsNodeInteraction =
        compose.onNode(hasTestTag(tagOrText) or hasText(tagOrText), useUnmergedTree = true)

    fun exists(tagOrText: String) =
        compose.onAllNodes(hasTestTag(tagOrText) or hasText(tagOrText), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Moves time until the node is there (fails after timeoutMillis of app time). */
    fun await(tagOrText: String, timeoutMillis: Long = 10_000): SemanticsNodeInteraction {
        until(timeoutMillis, { "No \"$tagOrText\" after $timeoutMillis ms" }) { exists(tagOrText) }
        return node(tagOrText)
    }

    fun awaitGone(tagOrText: String, timeoutMillis: Long = 10_000) =
        until(timeoutMillis, { "\"$tagOrText\" still there after $timeoutMillis ms" }) { !exists(tagOrText) }

    fun click(tagOrText: String) {
        await(tagOrText)
        // Lets what the last step started (a reload, a transition) settle first, as a user would.
        advance(200)
        node(tagOrText).performClick()
        advance()
    }

    /** Moves app time until the condition holds, e.g. the stand-in shows what the app did. */
    fun until(timeoutMillis: Long = 10_000, failure: () -> String = { "Not so after $timeoutMillis ms" }, condition: () -> Boolean) {
        var waited = 0L
        while (!condition()) {
            check(waited < timeoutMillis, failure)
            advance(100)
            waited += 100
        }
    }

    /**
     * Swipes across the node's visible part, clear of the tab bar: up moves the list on (load-more),
     * down moves it back and, at the top, pulls to refresh.
     */
    fun swipe(tagOrText: String, up: Boolean) {
        val bounds = node(tagOrText).fetchSemanticsNode().boundsInRoot
        val tabs = compose.onAllNodes(hasTestTag("app.tabs")).fetchSemanticsNodes().firstOrNull()?.boundsInRoot?.top
        val bottom = minOf(bounds.bottom, tabs ?: bounds.bottom, app.resources.displayMetrics.heightPixels.toFloat()) - bounds.top
        node(tagOrText).performTouchInput { if (up) swipeUp(bottom * 0.9f, bottom * 0.2f) else swipeDown(bottom * 0.2f, bottom * 0.9f) }
        advance(300)
    }

    /** Long press on FROM, then move onto TO's centre and let go. */
    fun drag(from: String, to: String) {
        val target = node(to).fetchSemanticsNode().boundsInRoot.center
        val start = node(from).fetchSemanticsNode().boundsInRoot.topLeft
        node(from).performTouchInput {
            down(center)
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            moveTo(target - start, delayMillis = 100)
            up()
        }
        advance(1_000)
    }

    /** MainActivity as the launcher starts it; extras and data go on the launch intent. */
    fun startMain(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup()
            .also { advance() }

    /**
     * The app stopped as Android stops it between two launches (MainActivity finished and destroyed, its
     * view models cleared, the process's static state gone), then MainActivity started again with the
     * same launch intent. Stored data (session token, preferences, WorkManager's queue) stays.
     */
    fun restart(main: ActivityController<MainActivity>, intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> {
        main.get().finish()
        main.pause().stop().destroy()
        resetProcessState()
        return startMain(intent)
    }

    /** The system's answer to the app's last permission request, as the user gives it in its dialog. */
    fun answerPermission(activity: Activity, granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("The app asked for no permission")
        if (granted) shadowOf(app).grantPermissions(*request.requestedPermissions)
        activity.onRequestPermissionsResult(
            request.requestCode,
            request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED },
        )
    }

    /** A data message handed to the app's messaging service as FCM does: off the main thread, which it blocks until handled. */
    fun deliverPush(data: Map<String, String>) {
        val service = Robolectric.buildService(ElderelMessagingService::class.java).create().get()
        val message = RemoteMessage(Bundle().apply { data.forEach { (key, value) -> putString(key, value) } })
        val delivery = thread { service.onMessageReceived(message) }
        while (delivery.isAlive) advance(16)
    }

    /**
     * FCM rotates the token (the stand-in's next one is new) and tells the app's service, as the host does;
     * the device's network comes up so that PushTokenSyncWorker runs. Returns once that work has ended.
     */
    fun rotatePushToken() {
        val work = WorkManager.getInstance(app)
        val earlier = work.getWorkInfosForUniqueWork("push-token-sync").get().map { it.id }
        val messaging = FirebaseMessaging.getInstance()
        messaging.deleteToken()
        Robolectric.buildService(ElderelMessagingService::class.java).create().get().onNewToken(messaging.token.result)
        until { networkUp(); work.getWorkInfosForUniqueWork("push-token-sync").get().any { it.id !in earlier && it.state.isFinished } }
    }

    /** The system's part: the device's network has internet (Robolectric's default network has not). */
    private fun networkUp() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val network = connectivity.activeNetwork!!
        val capabilities = NetworkCapabilities.Builder(connectivity.getNetworkCapabilities(network)!!)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).build()
        shadowOf(connectivity).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities); it.onBlockedStatusChanged(network, false) }
    }

    /** The app joined as MainActivity joins it, but with a mock configuration (no server); news may wrap its repository. */
    fun startMock(
        language: FeedLanguage? = null,
        subscription: SubscriptionTier = SubscriptionTier.PRO,
        authenticated: Boolean? = null,
        feedUpdatesDemo: Boolean = false,
        news: (NewsRepository) -> NewsRepository = { it },
    ): ActivityController<ComponentActivity> {
        val dependencies = ApplicationDependencies(
            AppRuntimeConfiguration.parse("mock", "", ""), app, language ?: FeedLanguage.EN, language,
            subscription, authenticated, feedUpdatesDemo,
        )
        val repository = news(dependencies.news)
        val model = AppSessionViewModel(dependencies.authentication, dependencies.account, language ?: FeedLanguage.EN, {}, {})
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller.get().setContent {
            val request by model.articleRoutes.pendingArticle.collectAsState()
            val revision by dependencies.publicationRevision.collectAsState()
            ElderelApp(model, repository, request, { model.articleRoutes.consumed(it) }, { null }, publicationRevision = revision)
        }
        advance()
        return controller
    }

    /** Onboarding, then sign-in, up to the feed. */
    fun signIn() {
        click("onboarding.start")
        click("login.google")
        await("feed.screen")
    }

    companion object {
        /** The API stand-in on the address this build points at (see the README's test command). */
        fun startServer(): ApiStubServer = ApiStubServer.start(URI(BuildConfig.API_BASE_URL).port)
    }
}
