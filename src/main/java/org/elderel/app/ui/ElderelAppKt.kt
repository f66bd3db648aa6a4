package org.elderel.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import org.elderel.app.data.NewsRepository
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRouteRequest
import org.elderel.app.session.SessionStage
import org.elderel.app.session.SessionUiState

/**
 * Picks the screen for the current session stage. Reading state.value inside makes every stage
 * change recompose this function.
 */
@Composable
private fun AppContent(
    russian: Boolean,
    model: AppSessionViewModel,
    state: State<SessionUiState>,
    repository: NewsRepository,
    request: ArticleRouteRequest?,
    onSignedOut: suspend () -> Unit,
    onSignIn: (String) -> Unit,
    onArticleOpen: (ArticleRouteRequest) -> Unit,
    changed: Int,
) {
    when (state.value.stage) {
        SessionStage.LOADING -> Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) { CircularProgressIndicator() }
        SessionStage.SIGNED_OUT -> {
            val generation = state.value.generation
            // Keyed on generation, so onSignedOut runs once per signed-out generation.
            // Recomposition within the same generation does not repeat it, a new generation starts
            // it again, and leaving SIGNED_OUT cancels it.
            LaunchedEffect(generation) { onSignedOut() }
            // Busy whenever any action is pending, not only sign-in. The click handler is
            // remembered per model and onSignIn, so LoginScreen gets the same lambda across
            // recompositions.
            LoginScreen(
                russian = russian,
                busy = state.value.action != null,
                failure = state.value.failure,
                onSignIn = remember(model, onSignIn) {
                    {
                        model.signIn(onSignIn)
                    }
                }
            )
        }
        SessionStage.PROFILE_ERROR -> Column(
            modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = if (russian) "Не удалось загрузить профиль" else "Couldn’t load your profile",
                style = MaterialTheme.typography.titleLarge
            )
            Spacer(Modifier.height(12.dp))
            Text(text = if (russian) "Проверьте подключение к серверу и попробуйте ещё раз." else "Check the server connection and try again.")
            // The bound references are remembered per model, so recomposition passes the same
            // onClick instances.
            TextButton(
                onClick = remember(model) { model::retryProfile },
                modifier = Modifier.testTag("profile.retry")
            ) { Text(text = if (russian) "Повторить" else "Try again") }
            TextButton(onClick = remember(model) { model::backToSignIn }) {
                Text(text = if (russian) "Вернуться ко входу" else "Back to sign in")
            }
        }
        // A new session generation rebuilds the authenticated tabs from scratch.
        SessionStage.AUTHENTICATED -> key(state.value.generation) {
            // viewModel() lookups inside the tabs resolve against model's store rather than the
            // surrounding owner.
            CompositionLocalProvider(LocalViewModelStoreOwner provides model) {
                AuthenticatedTabs(
                    state.value,
                    model,
                    repository,
                    request,
                    onArticleOpen,
                    changed
                )
            }
        }
    }
}
