/*
 * Builds, once per ViewModel owner, the repositories and services the app runs on. It picks either
 * a mock set backed by local assets or a live set built around one HTTP API client. The choice is
 * made entirely in the init block from configuration.isMock, and each branch assigns every public
 * field exactly once. Identity and push objects are created in both modes. Because the class
 * extends ViewModel, the graph survives configuration changes, and its viewModelScope drives the
 * optional feed-updates demo.
 */
package org.elderel.app

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.elderel.app.data.AccountRepository
import org.elderel.app.data.ApiAccountRepository
import org.elderel.app.data.ApiClient
import org.elderel.app.data.ApiNewsRepository
import org.elderel.app.data.AssetNewsRepository
import org.elderel.app.data.AuthenticationRepository
import org.elderel.app.data.EncryptedSessionTokenStore
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.LiveAuthenticationRepository
import org.elderel.app.data.LoginImagePrefetcher
import org.elderel.app.data.MockAccountRepository
import org.elderel.app.data.MockAuthenticationRepository
import org.elderel.app.data.MockFeedUpdatesDemo
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.RemoteImageDataStore
import org.elderel.app.data.SubscriptionTier
import org.elderel.app.push.AndroidPushRuntime
import org.elderel.app.session.AppRuntimeConfiguration
import org.elderel.app.session.GoogleIdentityProvider

class ApplicationDependencies(
    configuration: AppRuntimeConfiguration,
    context: Context,
    initialLanguage: FeedLanguage,
    forcedLanguage: FeedLanguage?,
    subscription: SubscriptionTier,
    forcedAuthenticated: Boolean?,
    mockFeedUpdatesDemo: Boolean = false,
) : ViewModel() {
    val identity = GoogleIdentityProvider(context)
    val push = AndroidPushRuntime.get(context)

    val authentication: AuthenticationRepository
    val account: AccountRepository
    val news: NewsRepository
    val publicationRevision: StateFlow<Int>
    val loginImagePrefetcher: LoginImagePrefetcher?

    init {
        if (configuration.isMock) {
            authentication = MockAuthenticationRepository(
                context = context,
                forcedAuthenticated = forcedAuthenticated,
            )
            account = MockAccountRepository(
                context = context,
                initialLanguage = initialLanguage,
                subscription = subscription,
                forcedLanguage = forcedLanguage,
            )
            val assetNewsRepository = AssetNewsRepository(context)
            // The demo wraps the asset repository and runs in viewModelScope, so it stops when
            // this ViewModel is cleared. When the demo is off, news is the plain asset repository
            // and the revision flow stays at 0.
            val demoNewsRepository = if (mockFeedUpdatesDemo) {
                MockFeedUpdatesDemo(assetNewsRepository, viewModelScope)
            } else {
                null
            }
            news = demoNewsRepository ?: assetNewsRepository
            publicationRevision = demoNewsRepository?.publicationRevision ?: MutableStateFlow(0)
            loginImagePrefetcher = null
        } else {
            // Live mode needs an API base URL; a null one throws IllegalArgumentException here,
            // while the ViewModel is being created.
            val baseUrl = requireNotNull(configuration.apiBaseUrl)
            // The same tokenStore instance goes to both the API client and the live authentication
            // repository, and it is keyed by the same base URL as the client.
            val tokenStore = EncryptedSessionTokenStore(context, baseUrl)
            val client = ApiClient(
                baseUrl = baseUrl,
                tokenStore = tokenStore,
            )
            authentication = LiveAuthenticationRepository(client, tokenStore)
            account = ApiAccountRepository(client)
            news = ApiNewsRepository(client)
            // Without a push runtime the revision never changes.
            publicationRevision = push?.publicationRevision ?: MutableStateFlow(0)
            // Login images are prefetched only in live mode, and they are downloaded through the
            // shared remote image store.
            loginImagePrefetcher = LoginImagePrefetcher(
                api = client,
                download = { url -> RemoteImageDataStore.shared.data(url) },
            )
        }
    }
}
