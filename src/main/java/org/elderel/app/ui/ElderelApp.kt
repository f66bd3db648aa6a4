package org.elderel.app.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsRepository
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRouteRequest

@Composable
fun ElderelApp(
    model: AppSessionViewModel,
    repository: NewsRepository,
    request: ArticleRouteRequest?,
    consumeArticleRoute: (ArticleRouteRequest) -> Unit,
    identityToken: suspend () -> String?,
    prefetchLoginImages: suspend () -> Unit = {},
    publicationRevision: Int = 0
) {
    // Collection pauses while the lifecycle is below STARTED, so the value can lag while the app
    // is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Every language other than RU takes the non-Russian onboarding text.
    val isRussian = state.language == FeedLanguage.RU
    val lightColors = lightColorScheme(
        primary = Color(0xFF2D62FF),
        onPrimary = Color.White,
        background = FeedBackground,
        surface = FeedBackground,
        onSurface = Color(0xFF171719)
    )
    val baseTypography = Typography()
    // Only these three styles are switched to sans-serif. The other styles keep their default
    // font.
    val typography = baseTypography.copy(
        titleLarge = baseTypography.titleLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyLarge = baseTypography.bodyLarge.copy(fontFamily = FontFamily.SansSerif),
        bodyMedium = baseTypography.bodyMedium.copy(fontFamily = FontFamily.SansSerif)
    )
    MaterialTheme(
        colorScheme = lightColors,
        typography = typography
    ) {
        // This uses the same colour as the scheme's background and surface, so the root shows no
        // seam behind either screen.
        Surface(modifier = Modifier.fillMaxSize(), color = FeedBackground) {
            // The whole screen fades on the onboarding flag, so both screens are briefly composed
            // together when it flips. The spring has no fixed duration.
            Crossfade(
                targetState = state.onboardingCompleted,
                animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
                label = "entry-root"
            ) { completed ->
                if (!completed) {
                    OnboardingScreen(
                        isRussian = isRussian,
                        onFinish = { model.completeOnboarding(it) }
                    )
                } else {
                    // The route request only reaches the shell. While onboarding is showing it is
                    // neither shown nor consumed, so it waits until onboarding completes.
                    AppShell(
                        model = model,
                        repository = repository,
                        initialArticleRequest = request,
                        onArticleRequestConsumed = consumeArticleRoute,
                        identityToken = identityToken,
                        prefetchLoginImages = prefetchLoginImages,
                        publicationRevision = publicationRevision
                    )
                }
            }
        }
    }
}

val FeedBackground = Color(0xFFFBF9FA)
val FeedBlue = Color(0xFFCBD8FF)
