package org.elderel.app

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND
import android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION
import android.view.WindowManagerGlobal
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.core.graphics.withTranslation
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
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
 *   registration is bound to), `tapNotification` (opens the last notification the app posted), `newToken` (FCM
 *   rotates the push token), `restart` (the app stopped and started again, its stored data kept);
 * - app.qualifiers (Robolectric qualifiers), app.out (output folder).
 * After the launch and after each step it writes NN-step.png (the windows) and NN-step.txt (each window's text).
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
        var controller = driver.startMain(Intent(intent))
        var n = 0
        fun record(name: String) {
            driver.advance(1_000)
            val decor = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            decor.draw(canvas)
            // Popups and dialogs are windows of their own: drawn over the activity's where they sit.
            for ((view, params) in windows()) if (params.type != TYPE_BASE_APPLICATION && view.isShown) {
                if (params.flags and FLAG_DIM_BEHIND != 0) canvas.drawColor(Color.argb((params.dimAmount * 255).toInt(), 0, 0, 0))
                val at = Rect().also { Gravity.apply(params.gravity, view.width, view.height, Rect(0, 0, decor.width, decor.height), params.x, params.y, it, view.layoutDirection) }
                canvas.withTranslation(at.left.toFloat(), at.top.toFloat()) { view.draw(this) }
            }
            val base = "%02d-%s".format(n++, name.replace(Regex("[^A-Za-z0-9_.-]"), "_").take(60))
            File(out, "$base.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // Each window's compose content (the activity's, then popups and dialogs).
            val text = runCatching {
                val roots = compose.onAllNodes(isRoot())
                List(roots.fetchSemanticsNodes().size) { roots[it].printToString() }.joinToString("\n")
            }.getOrElse { "(no compose content: $it)" }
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
                "swipeUp", "swipeDown" -> driver.swipe(arg, up = verb == "swipeUp")
                "drag" -> arg.split('=', limit = 2).let { (from, to) -> driver.drag(from, to) }
                "allow", "deny" -> driver.answerPermission(controller.get(), granted = verb == "allow")
                "push" -> {
                    // {session}: the server session the app's push registration is bound to, as the backend fills it in.
                    val session = app.getSharedPreferences("push.registration", Context.MODE_PRIVATE).all.values
                        .filterIsInstance<String>().firstNotNullOfOrNull { JSONObject(it).optString("sessionUUID").ifEmpty { null } }
                    driver.deliverPush(pairs(arg).associate { (key, value) -> key to value.replace("{session}", session.orEmpty()) })
                }
                "newToken" -> driver.rotatePushToken()
                "restart" -> controller = driver.restart(controller, Intent(intent))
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

    /** The app's windows as the window manager holds them, in the order they were added. */
    @Suppress("UNCHECKED_CAST")
    private fun windows(): List<Pair<View, WindowManager.LayoutParams>> {
        val global = WindowManagerGlobal.getInstance()
        fun field(name: String) = WindowManagerGlobal::class.java.getDeclaredField(name).apply { isAccessible = true }.get(global) as List<Any>
        return (field("mViews") as List<View>).zip(field("mParams") as List<WindowManager.LayoutParams>)
    }

    private fun pairs(spec: String) = spec.split(',').map(String::trim).filter(String::isNotEmpty)
        .map { it.split('=', limit = 2).let { (key, value) -> key to value } }
}
