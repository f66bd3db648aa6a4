/*
 * Renders a single stateless welcome page with a headline, a short description and a full-width
 * start button, all in Russian or English depending on isRussian. Nothing is remembered here, so
 * the caller decides what pressing the button leads to.
 */
package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One page before sign-in; its button reports the completed flag through onFinish.
 */
@Composable
fun OnboardingScreen(isRussian: Boolean, onFinish: (Boolean) -> Unit) {
    // System bar insets are applied before the 24dp padding, so the margin starts inside the bars.
    // spacedBy(16dp) also puts a gap between each spacer and its neighbours.
    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp).testTag("onboarding.screen"),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Both spacers have weight 1, so the leftover height is split evenly above and below the
        // text block, and the button stays at the bottom.
        Spacer(Modifier.weight(1f))
        Text(
            if (isRussian) "Новости без лишнего" else "News, nothing extra",
            fontSize = 34.sp,
            fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Serif,
            lineHeight = 40.sp,
        )
        Text(
            if (isRussian) {
                "Лента статей по авторам и категориям. Подпишитесь на интересные категории и читайте на русском или английском."
            } else {
                "A feed of articles by author and category. Follow the categories you like and read in English or Russian."
            },
            fontSize = 18.sp,
            color = Color(0xFF686461),
        )
        Spacer(Modifier.weight(1f))
        // The handler always passes true. heightIn sets only a 56dp minimum, so larger font scales
        // can make the button taller.
        Button(
            onClick = { onFinish(true) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("onboarding.start"),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color.Black, contentColor = Color.White),
        ) {
            Text(if (isRussian) "Начать" else "Get started", fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
