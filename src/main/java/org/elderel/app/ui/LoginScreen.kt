/*
 * Renders the sign-in screen in Compose: a logo, an animated tagline, a Google sign-in button, a
 * terms line with links, and an error message when a failure is passed in. All text switches
 * between Russian and English from the russian flag. The caller owns the busy and failure state
 * and the signIn callback, and this code only forwards clicks. The tagline jitters a highlighted
 * word once by clipping the drawn text into strips and shifting them, and only when the system,
 * font scale and lifecycle allow it.
 */
package org.elderel.app.ui

import android.animation.ValueAnimator
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlinx.coroutines.delay
import org.elderel.app.R
import org.elderel.app.session.SessionFailure

@Composable
fun LoginScreen(russian: Boolean, busy: Boolean, failure: SessionFailure?, signIn: () -> Unit) {
    // Remembered without a key because it depends on no input, and both links in the terms text
    // share it.
    val linkStyles = remember {
        TextLinkStyles(SpanStyle(color = Color(0xFF7A7A7A), textDecoration = TextDecoration.Underline))
    }
    // Keyed on russian so the string is rebuilt when the language flips; only the words inside
    // each withLink are tappable, and the rest of the sentence opens nothing.
    val terms = remember(russian) {
        buildAnnotatedString {
            append(if (russian) "Продолжая, вы соглашаетесь с " else "By continuing, you agree to our ")
            withLink(LinkAnnotation.Url("https://www.publisher.example/terms-of-service", linkStyles)) {
                append(if (russian) "Условиями использования" else "Terms of Service")
            }
            append(if (russian) " и " else " and ")
            withLink(LinkAnnotation.Url("https://www.publisher.example/privacy-policy", linkStyles)) {
                append(if (russian) "Политикой конфиденциальности" else "Privacy Policy")
            }
        }
    }
    // BoxWithConstraints supplies maxHeight, which the column below uses as its minimum height.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().systemBarsPadding().testTag("login.screen")) {
        val scroll = rememberScrollState()
        // verticalScroll lets content grow without bound, and heightIn(min = maxHeight) keeps it
        // at least one screen tall, so on tall screens the weighted spacer pushes the button down,
        // while on short ones the whole column scrolls.
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(scroll)
                .heightIn(min = maxHeight)
                .padding(horizontal = 24.dp).padding(top = 32.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Image(
                painter = painterResource(R.drawable.login_logo),
                contentDescription = null,
                modifier = Modifier.size(40.dp).testTag("login.logo"),
            )
            Spacer(Modifier.height(16.dp))
            LoginTagline(russian)
            // Takes whatever height is left over, which exists only because of the column's
            // minimum height; the 32 dp floor keeps a gap when content overflows.
            Spacer(Modifier.weight(1f).heightIn(min = 32.dp))
            val shape = RoundedCornerShape(14.dp)
            // Disabled colours keep white text on a dimmed black, so the button stays readable
            // while busy.
            val buttonColors = ButtonDefaults.buttonColors(
                containerColor = Color.Black,
                contentColor = Color.White,
                disabledContainerColor = Color.Black.copy(alpha = 0.6f),
                disabledContentColor = Color.White,
            )
            // enabled = !busy blocks repeated taps while a sign-in is in progress.
            Button(
                onClick = signIn,
                modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("login.google"),
                enabled = !busy,
                shape = shape,
                colors = buttonColors,
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Image(
                    painter = painterResource(R.drawable.login_google),
                    contentDescription = null,
                    modifier = Modifier.size(44.dp),
                )
                Text(
                    if (russian) "Войти через Google" else "Continue with Google",
                    modifier = Modifier.weight(1f),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                // The trailing slot balances the 44 dp icon so the weighted label sits centred;
                // the 24 dp spinner is narrower, so the label shifts slightly while busy.
                if (busy) {
                    CircularProgressIndicator(Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Spacer(Modifier.width(44.dp))
                }
            }
            Text(
                text = terms,
                modifier = Modifier.fillMaxWidth().padding(top = 15.dp).testTag("login.terms"),
                color = Color(0xFF7A7A7A),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 19.sp,
            )
            // Only GOOGLE_CONFIGURATION gets its own text; every other failure value falls through
            // to the generic connection message.
            if (failure != null) {
                val message = if (failure == SessionFailure.GOOGLE_CONFIGURATION) {
                    if (russian) "Для входа через Google нужно настроить OAuth client ID этой сборки."
                    else "Configure this build’s Google OAuth client ID to sign in."
                } else {
                    if (russian) "Не удалось войти. Проверьте подключение и попробуйте ещё раз."
                    else "Couldn’t sign in. Check your connection and try again."
                }
                Text(message, Modifier.padding(top = 12.dp).testTag("login.error"), color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            }
        }
    }
}

@Composable
private fun LoginTagline(russian: Boolean) {
    // Kept as separate values because the lengths of lead and aiHyphen locate the jittered word
    // for the draw code below.
    val lead = if (russian) "Независимая " else "Independent "
    val aiHyphen = if (russian) "нейро-" else "AI"
    val body = if (russian) "журналистика. " else " journalism. "
    val statement = if (russian) {
        "Мы делаем честное и интересное медиа без единого "
    } else {
        "We do honest, sharp journalism without a single "
    }
    val accent = if (russian) "живого" else "living"
    val end = if (russian) " человека в редакции." else " human in the newsroom."
    val text = remember(russian) {
        buildAnnotatedString {
            append(lead)
            append(aiHyphen)
            append(body)
            // statement, accent and end share the grey medium style, and accent nests italic on
            // top of it.
            withStyle(SpanStyle(color = Color(0xFF686461), fontWeight = FontWeight.Medium)) {
                append(statement)
                withStyle(SpanStyle(fontStyle = FontStyle.Italic)) { append(accent) }
                append(end)
            }
        }
    }
    // Last layout reported by onTextLayout; it is null before the first layout, and drawing then
    // skips the effect.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Current horizontal shift in dp; 0 means the text is drawn plainly.
    var offsetDp by remember { mutableFloatStateOf(0f) }
    // Saveable so that a configuration change does not replay the jitter.
    var animated by rememberSaveable { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    val lifecycleState by owner.lifecycle.currentStateAsState()
    // Animator setting, font scale below 1.5 and lifecycle at least STARTED must all hold; the
    // draw code rechecks it, so the strips vanish as soon as it turns false.
    val canAnimate = ValueAnimator.areAnimatorsEnabled() && LocalDensity.current.fontScale < 1.5f && lifecycleState.isAtLeast(Lifecycle.State.STARTED)
    // One-time jitter of the highlighted word, reset to rest even when cancelled
    LaunchedEffect(canAnimate) {
        // The effect restarts whenever canAnimate changes, but animated is set before the first
        // delay, so a run cancelled by going to the background is not replayed.
        if (!canAnimate || animated) return@LaunchedEffect
        animated = true
        try {
            delay(1500)
            // Each pair is (shift in dp, hold in ms); after the 1500 ms wait the holds add up to
            // 70+60+80+50+70 = 330 ms.
            listOf(3f to 70L, -5f to 60L, 4f to 80L, -2f to 50L, 1f to 70L).forEach { (magnitude, duration) ->
                offsetDp = magnitude
                delay(duration)
            }
        } finally {
            // finally also runs on cancellation, so the word is never left displaced.
            offsetDp = 0f
        }
    }
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().testTag("login.tagline").drawWithContent {
            val current = layout
            // end is inclusive: in English, lead "Independent " has length 12 and aiHyphen "AI"
            // has length 2, so start = 12 and end = 13.
            val start = lead.length
            val end = start + aiHyphen.length - 1
            // A word wrapped across two lines cannot be covered by one rectangle, so it is then
            // drawn plainly.
            if (!canAnimate || offsetDp == 0f || current == null || current.getLineForOffset(start) != current.getLineForOffset(end)) {
                drawContent()
                return@drawWithContent
            }
            val first = current.getBoundingBox(start)
            val last = current.getBoundingBox(end)
            // Widened by 7 dp on each side; the vertical bounds come from the first character's
            // top and the last character's bottom.
            val phrase = Rect(first.left - 7.dp.toPx(), first.top, last.right + 7.dp.toPx(), last.bottom)
            // Draw everything except the word area unchanged
            clipPath(androidx.compose.ui.graphics.Path().apply {
                addRect(Rect(Offset.Zero, size))
                op(this, androidx.compose.ui.graphics.Path().apply { addRect(phrase) }, androidx.compose.ui.graphics.PathOperation.Difference)
            }, androidx.compose.ui.graphics.ClipOp.Intersect) { this@drawWithContent.drawContent() }
            // Redraw the word area in five horizontal strips, alternately shifted left and right
            repeat(5) { index ->
                val top = phrase.top + phrase.height * index / 5f
                val bottom = phrase.top + phrase.height * (index + 1) / 5f
                clipRect(phrase.left, top, phrase.right, bottom, androidx.compose.ui.graphics.ClipOp.Intersect) {
                    // Even strips (0, 2, 4) shift by offsetDp and odd ones by minus half of it; a
                    // 4 dp step gives +4 dp and −2 dp, and clipRect keeps the shifted pixels
                    // inside the strip.
                    val value = if (index % 2 == 0) offsetDp else -offsetDp / 2f
                    // Reading offsetDp and layout inside the draw block makes Compose redraw,
                    // without recomposing, whenever either changes.
                    translate(left = value.dp.toPx()) { this@drawWithContent.drawContent() }
                }
            }
        },
        color = Color.Black,
        fontSize = 28.sp,
        fontWeight = FontWeight.Black,
        fontFamily = FontFamily.Serif,
        lineHeight = 34.sp,
        onTextLayout = { layout = it },
    )
}
