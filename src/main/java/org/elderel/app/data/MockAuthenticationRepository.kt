package org.elderel.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MockAuthenticationRepository(
    context: Context,
    private val forcedAuthenticated: Boolean? = null,
) : AuthenticationRepository {
    private val preferences = context.applicationContext.getSharedPreferences("mock.authentication", Context.MODE_PRIVATE)

    /**
     * forcedAuthenticated overrides the stored flag. A missing flag counts as signed out.
     */
    override suspend fun restoreSession(): Boolean = forcedAuthenticated ?: preferences.getBoolean("authenticated", false)

    override suspend fun signIn(provider: AuthProvider, idToken: String?, languageCode: String?) {
        // provider, idToken and languageCode are ignored. Any call marks the session
        // authenticated.
        withContext(Dispatchers.IO) { check(preferences.edit().putBoolean("authenticated", true).commit()) }
    }

    override suspend fun signOut() = invalidateSession()

    override suspend fun invalidateSession() {
        withContext(Dispatchers.IO) { check(preferences.edit().putBoolean("authenticated", false).commit()) }
    }
}
