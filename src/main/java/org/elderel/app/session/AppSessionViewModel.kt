/*
 * Holds the app's session state and runs each account operation as a coroutine in viewModelScope:
 * restoring, loading the profile, signing in, changing language, signing out and deleting. The
 * operation field keeps the current job. The starting actions other than sessionExpired return
 * without effect while that job is active, so operations never overlap. Results are copied into a
 * SessionUiState held in a MutableStateFlow. An unauthorized API error leads to expire, which
 * stops notifications, invalidates the session, clears the identity and resets to signed out. A
 * child ViewModelStore is cleared at that point, so models kept in it last for one session.
 */
package org.elderel.app.session

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

import org.elderel.app.data.AccountRepository
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.AuthProvider
import org.elderel.app.data.AuthenticationRepository
import org.elderel.app.data.FeedLanguage

/**
 * True only for an ApiException with the UNAUTHORIZED code. Callers use it to choose between
 * expiring the session and showing a failure.
 */
private fun Exception.isUnauthorized(): Boolean =
    this is ApiException && code == ApiErrorCode.UNAUTHORIZED

class AppSessionViewModel(
    private val authentication: AuthenticationRepository,
    private val account: AccountRepository,
    private val fallbackLanguage: FeedLanguage,
    private val clearIdentity: suspend () -> Unit = {},
    private val onSessionEnding: suspend () -> Unit = {},
) : ViewModel(), ViewModelStoreOwner {
    // Cleared on every sign-out and in onCleared, so models kept here never outlive a session.
    override val viewModelStore: ViewModelStore = ViewModelStore()
    private val mutableState = MutableStateFlow(SessionUiState(language = fallbackLanguage))
    val state: StateFlow<SessionUiState> = mutableState.asStateFlow()
    val articleRoutes = ArticleRouteController()
    // Job of the current account operation. It is checked before a new one starts and cancelled by
    // sessionExpired.
    private var operation: Job? = null
    // Counter used by nextCatalogRevision. It is reset to zero on sign-out, so a new session
    // counts from 1 again.
    private var catalogRevision = 0

    init {
        restore()
    }

    private fun restore() {
        operation = viewModelScope.launch {
            try {
                // A restored session goes on to load the profile; otherwise the state becomes
                // signed out.
                if (authentication.restoreSession()) loadProfile() else signedOut()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                mutableState.update { it.copy(stage = SessionStage.PROFILE_ERROR) }
            }
        }
    }

    fun retryProfile() {
        // Ignored while another operation runs, so a repeated tap cannot start two profile loads.
        if (operation?.isActive == true) return
        mutableState.update { it.copy(stage = SessionStage.LOADING) }
        operation = viewModelScope.launch { loadProfile() }
    }

    fun signIn(identityToken: suspend () -> String?) {
        // Allowed only from the signed-out stage and only when no operation is running.
        if (state.value.stage != SessionStage.SIGNED_OUT || operation?.isActive == true) return
        mutableState.update { it.copy(action = AccountAction.SIGN_IN, failure = null) }
        operation = viewModelScope.launch {
            try {
                val token = identityToken()
                // After each suspension this stops the job if it was cancelled, e.g. by
                // sessionExpired, before the next step can change state.
                currentCoroutineContext().ensureActive()
                // The current feed language tag is sent with the sign-in request.
                authentication.signIn(AuthProvider.GOOGLE, token, state.value.language.tag)
                currentCoroutineContext().ensureActive()
                mutableState.update { it.copy(stage = SessionStage.LOADING, action = null) }
                loadProfile()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: SignInCancelled) {
                // The user dismissed the sign-in; no failure is shown.
            } catch (_: MissingGoogleConfiguration) {
                mutableState.update { it.copy(failure = SessionFailure.GOOGLE_CONFIGURATION) }
            } catch (_: Exception) {
                mutableState.update { it.copy(failure = SessionFailure.SIGN_IN) }
            } finally {
                // Runs on every path, including cancellation, so the SIGN_IN action is never left
                // set.
                mutableState.update { it.copy(action = null) }
            }
        }
    }

    fun updateLanguage(language: FeedLanguage) {
        // Skipped unless authenticated, when the language is unchanged, or while another operation
        // runs.
        if (state.value.stage != SessionStage.AUTHENTICATED || state.value.language == language || operation?.isActive == true) {
            return
        }
        mutableState.update { it.copy(action = AccountAction.LANGUAGE, failure = null) }
        operation = viewModelScope.launch {
            try {
                val profile = account.updateLanguage(language)
                currentCoroutineContext().ensureActive()
                // The stored language comes from the returned profile, not from the requested
                // value.
                mutableState.update { it.copy(language = profile.language, profile = profile) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (error.isUnauthorized()) {
                    expire()
                } else {
                    mutableState.update { it.copy(failure = SessionFailure.LANGUAGE) }
                }
            } finally {
                mutableState.update { it.copy(action = null) }
            }
        }
    }

    fun signOut() {
        if (operation?.isActive == true) return
        // Article routes are cleared synchronously, before any remote call starts.
        articleRoutes.clear()
        mutableState.update { it.copy(action = AccountAction.SIGN_OUT, failure = null) }
        operation = viewModelScope.launch {
            // Local sign-out always completes, even when the remote calls fail.
            val error = runCatching {
                // Notifications are also stopped again inside signedOut. stopNotifications
                // swallows its own errors apart from cancellation, so in practice
                // authentication.signOut is what can fail here.
                stopNotifications()
                authentication.signOut()
            }.exceptionOrNull()
            clearIdentityQuietly()
            signedOut()
            // The held error is rethrown only after the state is already signed out.
            error?.let { throw it }
        }
    }

    fun deleteAccount() {
        // Requires an authenticated session and no running operation.
        if (state.value.stage != SessionStage.AUTHENTICATED || operation?.isActive == true) return
        mutableState.update { it.copy(action = AccountAction.DELETE, failure = null) }
        operation = viewModelScope.launch {
            try {
                // Notifications stop before the server deletes the account.
                stopNotifications()
                account.deleteAccount()
                currentCoroutineContext().ensureActive()
                articleRoutes.clear()
                // After a successful delete, the session is torn down the same way as an expired
                // one.
                expire()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                if (error.isUnauthorized()) {
                    expire()
                } else {
                    mutableState.update { it.copy(failure = SessionFailure.DELETE) }
                }
            } finally {
                mutableState.update { it.copy(action = null) }
            }
        }
    }

    // Unlike the other actions, this cancels a running operation instead of deferring to it. The
    // cancelled job's ensureActive checks then stop it before it can overwrite the signed-out
    // state.
    fun sessionExpired() {
        // Already signed out, so there is nothing to expire.
        if (state.value.stage == SessionStage.SIGNED_OUT) return
        operation?.cancel()
        operation = viewModelScope.launch { expire() }
    }

    fun dismissFailure() {
        mutableState.update { it.copy(failure = null) }
    }

    /**
     * Held in memory only, for the life of this model; sign-out keeps it.
     */
    fun completeOnboarding(completed: Boolean) {
        mutableState.update { it.copy(onboardingCompleted = completed) }
    }

    // Returns 1, 2, 3 and so on within a session; after sign-out the next call returns 1 again.
    fun nextCatalogRevision(): Int {
        catalogRevision += 1
        return catalogRevision
    }

    // Success moves to AUTHENTICATED and clears action and failure. An unauthorized error expires
    // the session. Any other error moves to PROFILE_ERROR, from which retryProfile can start
    // again.
    private suspend fun loadProfile() {
        try {
            val profile = account.profile()
            currentCoroutineContext().ensureActive()
            mutableState.update {
                it.copy(
                    stage = SessionStage.AUTHENTICATED,
                    language = profile.language,
                    profile = profile,
                    action = null,
                    failure = null,
                )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (error.isUnauthorized()) {
                expire()
            } else {
                mutableState.update { it.copy(stage = SessionStage.PROFILE_ERROR, action = null) }
            }
        }
    }

    private suspend fun expire() {
        mutableState.update {
            // LOADING with the SIGN_OUT action marks the teardown as in progress until signedOut
            // replaces the state.
            it.copy(stage = SessionStage.LOADING, action = AccountAction.SIGN_OUT)
        }
        stopNotifications()
        authentication.invalidateSession()
        clearIdentityQuietly()
        signedOut()
    }

    // Errors from the injected clearIdentity are dropped so the signed-out reset that follows
    // still runs; cancellation still propagates.
    private suspend fun clearIdentityQuietly() {
        try {
            clearIdentity()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Failures while clearing the identity are ignored.
        }
    }

    private suspend fun signedOut() {
        // Called here as well, so every path to signed out stops notifications, including restore
        // finding no session.
        stopNotifications()
        // Drops every model kept for the ended session.
        viewModelStore.clear()
        catalogRevision = 0
        mutableState.update {
            // A fresh state drops profile, action and failure; only generation and the onboarding
            // flag carry over, so observers can tell one session from the next and onboarding is
            // not shown again.
            SessionUiState(
                stage = SessionStage.SIGNED_OUT,
                language = fallbackLanguage,
                generation = it.generation + 1,
                onboardingCompleted = it.onboardingCompleted,
            )
        }
    }

    override fun onCleared() {
        // The child store is cleared too when this model itself is cleared.
        viewModelStore.clear()
    }

    private suspend fun stopNotifications() {
        try {
            onSessionEnding()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // Failures while stopping notifications are ignored.
        }
    }
}
