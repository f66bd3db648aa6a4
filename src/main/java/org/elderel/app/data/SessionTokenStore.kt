package org.elderel.app.data

interface SessionTokenStore {
    suspend fun accessToken(): String?

    /**
     * A null token clears the stored session.
     */
    suspend fun saveAccessToken(token: String?)
}
