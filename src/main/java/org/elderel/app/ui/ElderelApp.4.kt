package org.elderel.app.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.elderel.app.feed.FeedViewModel

@Composable
fun ObserveFeedUpdateLifecycle(feed: FeedViewModel) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val context = LocalContext.current
    val activity = context.findActivity()
    // Saved so the flag survives activity recreation and an ON_STOP before it still triggers the
    // check on the next ON_RESUME.
    var sentToBackground by rememberSaveable { mutableStateOf(false) }
    DisposableEffect(lifecycle, feed, activity) {
        val observer = LifecycleEventObserver { _, event ->
            val changingConfigurations = activity?.isChangingConfigurations == true
            when (event) {
                // A configuration change also delivers ON_STOP, so it is not treated as going to
                // the background; otherwise each rotation would cancel the check and force an
                // immediate one on resume.
                Lifecycle.Event.ON_STOP -> if (!changingConfigurations) {
                    sentToBackground = true
                    feed.cancelUpdateCheck()
                }
                // The first resume after entering composition does not force a check; only a
                // return from a real background stop does.
                Lifecycle.Event.ON_RESUME -> if (sentToBackground) {
                    sentToBackground = false
                    feed.requestUpdateCheck(immediate = true)
                }
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Runs when the effect's keys change or it leaves composition, so no check outlives
            // the observer.
            feed.cancelUpdateCheck()
        }
    }
}

/**
 * Unwraps ContextWrapper layers until an Activity is found; null when there is none, and the
 * configuration check then reads false.
 */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
private fun TabIcon(kind: String) {
    val tint = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        // Icon coordinates are laid out on a 24-unit grid.
        val scale = size.width / 24f
        val stroke = Stroke(width = 1.6f * scale)
        when (kind) {
            "categories" -> listOf(3f, 14f).forEach { left ->
                listOf(3f, 14f).forEach { top ->
                    drawRoundRect(
                        color = tint,
                        topLeft = Offset(left * scale, top * scale),
                        size = Size(7f * scale, 7f * scale),
                        cornerRadius = CornerRadius(scale, scale),
                        style = stroke,
                    )
                }
            }
            "profile" -> {
                drawCircle(tint, radius = 10f * scale, center = Offset(12f * scale, 12f * scale), style = stroke)
                drawCircle(tint, radius = 3f * scale, center = Offset(12f * scale, 8f * scale), style = stroke)
                drawPath(
                    Path().apply {
                        moveTo(5f * scale, 19f * scale)
                        // Control points at y = 12 bow the shoulder line upward between (5, 19)
                        // and (19, 19).
                        cubicTo(5f * scale, 12f * scale, 19f * scale, 12f * scale, 19f * scale, 19f * scale)
                    },
                    tint,
                    style = stroke,
                )
            }
            else -> {
                drawRoundRect(
                    color = tint,
                    topLeft = Offset(3f * scale, 3f * scale),
                    size = Size(18f * scale, 18f * scale),
                    cornerRadius = CornerRadius(scale, scale),
                    style = stroke,
                )
                drawRect(
                    color = tint,
                    topLeft = Offset(6f * scale, 6f * scale),
                    size = Size(5f * scale, 5f * scale),
                    style = stroke,
                )
                listOf(7f, 10f).forEach { y ->
                    drawLine(
                        color = tint,
                        start = Offset(14f * scale, y * scale),
                        end = Offset(18f * scale, y * scale),
                        strokeWidth = stroke.width,
                    )
                }
                listOf(14f, 17f).forEach { y ->
                    drawLine(
                        color = tint,
                        start = Offset(6f * scale, y * scale),
                        end = Offset(18f * scale, y * scale),
                        strokeWidth = stroke.width,
                    )
                }
            }
        }
    }
}
