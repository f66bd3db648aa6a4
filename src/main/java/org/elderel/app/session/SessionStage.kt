package org.elderel.app.session

/**
 * Phases of a session, and SessionUiState starts in LOADING.
 */
enum class SessionStage { LOADING, SIGNED_OUT, PROFILE_ERROR, AUTHENTICATED }
