package org.elderel.app.session

/**
 * Names which session operation failed, carried in SessionUiState.failure.
 */
enum class SessionFailure {
    SIGN_IN,
    GOOGLE_CONFIGURATION,
    LANGUAGE,
    DELETE
}
