package org.elderel.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MockAccountRepository(
    context: Context,
    private val initialLanguage: FeedLanguage,
    subscription: SubscriptionTier = SubscriptionTier.PRO,
    private val forcedLanguage: FeedLanguage? = null,
) : AccountRepository {
    private val preferences = context.applicationContext.getSharedPreferences("mock.account", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private var currentSubscription = subscription
    /**
     * Precedence is forcedLanguage, then the stored tag, then initialLanguage. An unknown or
     * missing stored tag falls through.
     */
    private var currentLanguage = forcedLanguage
        ?: FeedLanguage.entries.firstOrNull { it.tag == preferences.getString("language", null) }
        ?: initialLanguage

    override suspend fun profile(): AccountProfile = mutex.withLock {
        // Writes the language back so storage matches what is returned. A failed commit throws.
        withContext(Dispatchers.IO) { check(preferences.edit().putString("language", currentLanguage.tag).commit()) }
        AccountProfile(language = currentLanguage, subscription = currentSubscription)
    }

    override suspend fun updateLanguage(language: FeedLanguage): AccountProfile = mutex.withLock {
        // The commit comes before the field update, so a failed write leaves the in-memory
        // language unchanged.
        withContext(Dispatchers.IO) { check(preferences.edit().putString("language", language.tag).commit()) }
        currentLanguage = language
        AccountProfile(language = language, subscription = currentSubscription)
    }

    override suspend fun deleteAccount() {
        mutex.withLock {
            withContext(Dispatchers.IO) { check(preferences.edit().remove("language").commit()) }
            currentLanguage = initialLanguage
            // Subscription is never stored, so a new instance starts from the constructor value
            // again.
            currentSubscription = SubscriptionTier.STANDARD
        }
    }
}
