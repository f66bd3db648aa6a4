package org.elderel.app.push

import kotlinx.coroutines.runBlocking
import org.elderel.app.data.FeedLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PushCoordinatorTest {
    private val article = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val session = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private var identity: String? = "token-a"
    private var binding: PushBinding? = null

    private val coordinator = PushCoordinator(
        sessions = object : PushSessionSource {
            override suspend fun identity() = identity
        },
        registration = object : PushRegistrationApi {
            override suspend fun register(expectedIdentity: String?, token: String?) = session
        },
        tokens = object : PushTokenClient {
            override suspend fun token() = "device"
            override suspend fun deleteToken() = Unit
        },
        bindings = object : PushBindingStore {
            override suspend fun read() = binding
            override suspend fun write(binding: PushBinding?) { this@PushCoordinatorTest.binding = binding }
        },
        notifications = object : ArticleNotifications {
            override fun isAllowed() = true
            override fun ensureChannel(language: FeedLanguage) = Unit
            override fun show(push: ArticlePush, language: FeedLanguage) = Unit
            override fun clear() = Unit
        },
    )

    @Test
    fun tapOpensOnlyForTheBoundSessionAndIdentity() = runBlocking {
        coordinator.synchronize(FeedLanguage.EN, allowed = true)
        assertEquals(article, coordinator.articleForTap(article.uppercase(), session.uppercase()))
        assertNull(coordinator.articleForTap(article, "8d9e6679-7425-40de-944b-e07fc1f90ae7"))
        assertNull(coordinator.articleForTap("not-an-article", session))
        // Signed in again: the same server session UUID under another access token does not match.
        identity = "token-b"
        assertNull(coordinator.articleForTap(article, session))
    }
}
