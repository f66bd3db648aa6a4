package org.elderel.app.session

import org.elderel.app.data.AccountProfile
import org.elderel.app.data.FeedLanguage

/**
 * Immutable snapshot of the session state, where only language has no default, so every state must
 * be built with one.
 */
data class SessionUiState(
    val stage: SessionStage = SessionStage.LOADING,
    val language: FeedLanguage,
    val profile: AccountProfile? = null,
    val action: AccountAction? = null,
    val failure: SessionFailure? = null,
    val generation: Int = 0,
    val onboardingCompleted: Boolean = false
)
