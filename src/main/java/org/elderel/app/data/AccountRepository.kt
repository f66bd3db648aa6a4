/*
 * Suspending contract for reading the account profile, changing its language and deleting it.
 */
package org.elderel.app.data

interface AccountRepository {
    suspend fun profile(): AccountProfile
    suspend fun updateLanguage(language: FeedLanguage): AccountProfile
    suspend fun deleteAccount()
}
