/*
 * Contract for signing in with a provider and optional ID token or language code, and for
 * restoring, invalidating or ending a session.
 */
package org.elderel.app.data

interface AuthenticationRepository {
    suspend fun signIn(
        provider: AuthProvider,
        idToken: String? = null,
        languageCode: String? = null
    )

    suspend fun restoreSession(): Boolean
    suspend fun invalidateSession()
    suspend fun signOut()
}
