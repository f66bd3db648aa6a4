package org.elderel.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlin.concurrent.thread
import org.elderel.app.push.ElderelMessagingService
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host here: `mvn -Prun test` (README). Not a test; surefire's
 * default includes skip it. System properties:
 * - app.extras: launch extras, `language=ru,subscription=max,authenticated=true,feedUpdatesDemo=true,
 *   pushSessionUUID=…,articleUUID=…,type=…`; app.data: the launch intent's data URI;
 * - app.steps, separated by ';': `click:TAG_OR_TEXT`, `type:TAG_OR_TEXT=TEXT`, `back`, `wait:MS`,
 *   `swipeUp:TAG_OR_TEXT`, `swipeDown:TAG_OR_TEXT`, `drag:FROM=TO` (long press, then move onto TO),
 *   `allow` / `deny` (answer the notification permission request), `push:key=value,…` (a data message
 *   handed to ElderelMessagingService; `{session}` in a value stands for the session uuid the app's push
 *   registration is bound to), `tapNotification` (opens the last notification the app posted);
 * - app.qualifiers (Robolectric qualifiers), app.out (output folder).
 * After the launch and after each step it writes NN-step.png (the window) and NN-step.txt (the screen's text).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        System.getProperty("app.qualifiers")?.takeIf { it.isNotBlank() }?.let { RuntimeEnvironment.setQualifiers(it) }
        val driver = AppDriver(compose)
        val app = driver.app
        val out = File(System.getProperty("app.out", "target/screenshots")).apply { mkdirs() }
        val intent = Intent(Intent.ACTION_MAIN)
        pairs(System.getProperty("app.extras", "")).forEach { (key, value) ->
            if (key == "authenticated" || key == "feedUpdatesDemo") intent.putExtra(key, value.toBoolean()) else intent.putExtra(key, value)
        }
        System.getProperty("app.data")?.takeIf { it.isNotBlank() }?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
        val controller = driver.startMain(intent)
        var n = 0
        fun record(name: String) {
            driver.advance(1_000)
            val decor = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val base = "%02d-%s".format(n++, name.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(60))
            File(out, "$base.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val text = runCatching { compose.onRoot().printToString() }.getOrElse { "(no compose content: $it)" }
            File(out, "$base.txt").writeText(text)
            println("[app] $base\n$text")
        }
        record("launch")
        for (step in System.getProperty("app.steps", "").split(';').map(String::trim).filter(String::isNotEmpty)) {
            val (verb, arg) = (step.split(':', limit = 2) + "").let { it[0] to it[1] }
            val node = driver::node
            when (verb) {
                "click" -> driver.click(arg)
                "type" -> arg.split('=', limit = 2).let { (target, text) -> node(target).performTextInput(text) }
                "back" -> controller.get().onBackPressedDispatcher.onBackPressed()
                "wait" -> driver.advance(arg.toLong())
                "swipeUp" -> node(arg).performTouchInput { swipeUp() }
                "swipeDown" -> node(arg).performTouchInput { swipeDown() }
                "drag" -> arg.split('=', limit = 2).let { (from, to) -> driver.drag(from, to) }
                "allow", "deny" -> {
                    val activity = controller.get()
                    val granted = verb == "allow"
                    if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                    val request = shadowOf(activity).lastRequestedPermission
                        ?: error("The app asked for no permission")
                    activity.onRequestPermissionsResult(
                        request.requestCode,
                        request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED },
                    )
                }
                "push" -> {
                    // {session}: the server session the app's push registration is bound to, as the backend fills it in.
                    val session = app.getSharedPreferences("push.registration", Context.MODE_PRIVATE).all.values
                        .filterIsInstance<String>().firstNotNullOfOrNull { JSONObject(it).optString("sessionUUID").ifEmpty { null } }
                    val extras = Bundle().apply {
                        pairs(arg).forEach { (key, value) -> putString(key, value.replace("{session}", session.orEmpty())) }
                    }
                    val service = Robolectric.buildService(ElderelMessagingService::class.java).create().get()
                    // FCM hands the message over off the main thread; the service blocks it until handled.
                    val delivery = thread { service.onMessageReceived(RemoteMessage(extras)) }
                    while (delivery.isAlive) driver.advance(16)
                }
                "tapNotification" -> {
                    val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    val posted = shadowOf(manager).allNotifications.lastOrNull() ?: error("No notification posted")
                    controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
                }
                else -> error("Unknown step $step")
            }
            record(step)
        }
    }

    private fun pairs(spec: String) = spec.split(',').map(String::trim).filter(String::isNotEmpty)
        .map { it.split('=', limit = 2).let { (key, value) -> key to value } }
}
