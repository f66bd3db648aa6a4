/*
 * Hosts the whole app. It parses the runtime configuration, builds the dependency graph and the
 * session ViewModel, and renders ElderelApp with Compose. Incoming intents open articles either
 * directly from a deep link or by asking the push coordinator which article a notification tap
 * refers to. pendingPush and pendingPushGeneration tie such a tap to the session generation it was
 * resolved in. A collector of session state clears them when the session ends or changes
 * generation, asks once for notification permission and keeps push registration in step with the
 * signed-in profile.
 */
package org.elderel.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import kotlinx.coroutines.launch
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.SubscriptionTier
import org.elderel.app.push.AndroidPushRuntime
import org.elderel.app.push.PUSH_SESSION_EXTRA
import org.elderel.app.session.AccountAction
import org.elderel.app.session.AppRuntimeConfiguration
import org.elderel.app.session.AppSessionViewModel
import org.elderel.app.session.ArticleRoute
import org.elderel.app.session.SessionStage
import org.elderel.app.ui.ElderelApp
import java.util.Locale

/**
 * Wraps a lambda as a ViewModelProvider.Factory. The cast is unchecked, so the caller must request
 * the same class that create returns.
 */
fun <T : ViewModel> instanceFactory(create: () -> T): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V {
            return create.invoke() as V
        }
    }
}

class MainActivity: ComponentActivity() {
    var push: AndroidPushRuntime? = null
    /**
     * Holds the article id and push session id from a notification tap until resolvePushRoute
     * turns them into a route or drops them.
     */
    var pendingPush: Pair<String?, String?>? = null
    /**
     * Holds the session generation the pending push was resolved in. It stays null until
     * resolution succeeds, and after that the article is hidden if the generation changes.
     */
    var pendingPushGeneration: Int? = null
    private var sessionModel: AppSessionViewModel? = null

    /**
     * Registered while the activity is being constructed. Push is synchronized afterwards whatever
     * the user answers.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        synchronizePush()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT)
        )
        // If parsing fails, an error screen with the exception message is shown, and onCreate
        // returns before any dependencies are built.
        val configuration = runCatching {
            AppRuntimeConfiguration.parse(
                environment = BuildConfig.APP_ENVIRONMENT,
                apiBaseUrl = BuildConfig.API_BASE_URL,
                googleServerClientId = BuildConfig.GOOGLE_SERVER_CLIENT_ID
            )
        }.getOrElse { error ->
            setContent {
                MaterialTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .systemBarsPadding()
                                .padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Russian text is shown only when the first configured locale's
                            // language is ru; every other language gets English.
                            val language = LocalConfiguration.current.locales[0].language
                            Text(
                                if (language == "ru") "Не настроено подключение" else "Connection not configured",
                                style = MaterialTheme.typography.headlineSmall
                            )
                            Spacer(Modifier.height(16.dp))
                            Text(error.message.orEmpty())
                        }
                    }
                }
            }
            return
        }
        // The language comes from the intent extra, or else from the build default. parsedLanguage
        // is non-null only when that tag matches a FeedLanguage, and only then is it passed on as
        // forcedLanguage. Without a match, the device locale picks RU or EN.
        val requestedLanguage = intent.getStringExtra("language") ?: BuildConfig.INITIAL_LANGUAGE
        val parsedLanguage = FeedLanguage.entries.firstOrNull { it.tag == requestedLanguage }
        val language = parsedLanguage
            ?: if (Locale.getDefault().language == "ru") FeedLanguage.RU else FeedLanguage.EN
        // The tier name is matched case-insensitively, first from the intent and then from the
        // build setting, with PRO as the default. For example, an extra of "pro" matches PRO.
        val tier = intent.getStringExtra("subscription")
            ?.let { raw -> SubscriptionTier.entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } }
            ?: SubscriptionTier.entries.firstOrNull { it.name.equals(BuildConfig.MOCK_SUBSCRIPTION, ignoreCase = true) }
            ?: SubscriptionTier.PRO
        // An explicit extra always wins, even when it is false. Otherwise the build string must be
        // exactly "true" or "false", and anything else gives null.
        val mockAuthenticated = if (intent.hasExtra("authenticated")) {
            intent.getBooleanExtra("authenticated", false)
        } else {
            BuildConfig.MOCK_AUTHENTICATED.toBooleanStrictOrNull()
        }
        // ViewModelProvider returns the existing instance after a configuration change. The
        // initializer therefore runs only on first creation, and later intent extras do not
        // rebuild the graph.
        val dependencies = ViewModelProvider(
            this,
            viewModelFactory {
                initializer {
                    ApplicationDependencies(
                        configuration = configuration,
                        context = this@MainActivity.applicationContext,
                        initialLanguage = language,
                        forcedLanguage = parsedLanguage,
                        subscription = tier,
                        forcedAuthenticated = mockAuthenticated,
                        mockFeedUpdatesDemo = intent.getBooleanExtra("feedUpdatesDemo", BuildConfig.MOCK_FEED_UPDATES_DEMO)
                    )
                }
            }
        )[ApplicationDependencies::class.java]
        push = dependencies.push
        // The session model gets two hooks: Google identity is cleared only in live mode, and push
        // is deactivated when a session ends.
        val model = ViewModelProvider(
            this,
            viewModelFactory {
                initializer {
                    AppSessionViewModel(
                        authentication = dependencies.authentication,
                        account = dependencies.account,
                        fallbackLanguage = language,
                        clearIdentity = {
                            if (!configuration.isMock) dependencies.identity.clear()
                        },
                        onSessionEnding = {
                            dependencies.push?.deactivate()
                        }
                    )
                }
            }
        )[AppSessionViewModel::class.java]
        sessionModel = model
        // This call must come after sessionModel is assigned, because acceptIntent returns early
        // while sessionModel is null.
        acceptIntent(intent)
        lifecycleScope.launch {
            // Collects only while resumed. Each state emission may drop a stale push. For an idle
            // authenticated session it then resolves pending taps and sets up notifications.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                model.state.collect { state ->
                    // A pending push is dropped when the session ends or moves on to another generation.
                    val endingSession = state.stage == SessionStage.SIGNED_OUT || state.action == AccountAction.SIGN_OUT || state.action == AccountAction.DELETE
                    if ((endingSession || pendingPushGeneration?.let { it != state.generation } == true) && pendingPush != null) {
                        pendingPush = null
                        pendingPushGeneration = null
                        // Routes are cleared before clearPushIntent so that clearPushIntent also
                        // removes the intent data, which it keeps only while an article is
                        // pending.
                        model.articleRoutes.clear()
                        clearPushIntent()
                    }
                    // Signed-out or other non-authenticated stages, and any account action in
                    // progress, stop here. Neither routing nor push setup then runs in the middle
                    // of a transition.
                    if (state.stage != SessionStage.AUTHENTICATED || state.action != null) {
                        return@collect
                    }
                    resolvePushRoute()
                    val runtime = push ?: return@collect
                    // The push runtime records the request, so the permission dialog is launched
                    // at most once. If the permission is granted or was already requested, push is
                    // synchronized directly.
                    if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                        !runtime.permissionWasRequested()
                    ) {
                        runtime.markPermissionRequested()
                        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        synchronizePush()
                    }
                }
            }
        }
        setContent {
            // Collecting these three flows recomposes the app when the pending article, the
            // session state or the publication revision changes.
            val pendingArticle = model.articleRoutes.pendingArticle.collectAsStateWithLifecycle()
            val routeState = model.state.collectAsStateWithLifecycle()
            val publicationRevision = dependencies.publicationRevision.collectAsStateWithLifecycle()
            // An article from a push is only shown within the session generation it was resolved for.
            val expectedGeneration = pendingPushGeneration
            // With an expected generation of 3 and a session generation of 4, the article is
            // hidden. A null expectation, as set for deep links, always lets it through.
            val visibleArticle = pendingArticle.value.takeIf {
                expectedGeneration == null || expectedGeneration == routeState.value.generation
            }
            ElderelApp(
                model = model,
                repository = dependencies.news,
                request = visibleArticle,
                consumeArticleRoute = { route ->
                    if (model.articleRoutes.consumed(route)) {
                        // The push bookkeeping and the intent's article data are cleared only when
                        // articleRoutes reports the route as consumed. A later acceptIntent on
                        // this intent then finds nothing to reopen.
                        pendingPush = null
                        pendingPushGeneration = null
                        intent.data = null
                        intent.removeExtra("articleUUID")
                        clearPushIntent()
                    }
                },
                identityToken = {
                    if (configuration.isMock) {
                        // Mock mode has no Google sign-in, so no identity token is produced.
                        null
                    } else {
                        dependencies.identity.identityToken(
                            activityContext = this@MainActivity,
                            serverClientId = configuration.googleServerClientId
                        )
                    }
                },
                prefetchLoginImages = {
                    dependencies.loginImagePrefetcher?.prefetch()
                },
                publicationRevision = publicationRevision.value
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later clearPushIntent and route-consuming code edit this newest intent
        // rather than the launch intent.
        setIntent(intent)
        acceptIntent(intent)
    }

    override fun onResume() {
        // The push runtime is told the activity is in the foreground while it is resumed. Without
        // a push runtime these calls do nothing.
        push?.setForeground(true)
        super.onResume()
    }

    override fun onPause() {
        push?.setForeground(false)
        super.onPause()
    }

    /**
     * An intent with the push session extra is treated as a notification tap and resolved
     * asynchronously. Any other intent is parsed as a deep link or article extra, opened at once
     * and stripped of that data so it is not handled twice.
     */
    private fun acceptIntent(incoming: Intent) {
        val model = sessionModel ?: return
        if (incoming.hasExtra(PUSH_SESSION_EXTRA)) {
            pendingPushGeneration = null
            // A new tap replaces any earlier pending push, and it clears that push's generation
            // and displayed route.
            pendingPush = incoming.getStringExtra("articleUUID") to incoming.getStringExtra(PUSH_SESSION_EXTRA)
            model.articleRoutes.clear()
            // resolvePushRoute returns early unless the session is idle and authenticated. In that
            // case the state collector calls it again once the session becomes ready.
            lifecycleScope.launch { resolvePushRoute() }
            return
        }
        val route = ArticleRoute.parse(
            url = incoming.dataString,
            type = incoming.getStringExtra("type"),
            articleId = incoming.getStringExtra("articleUUID")
        )
        if (route != null) {
            pendingPush = null
            pendingPushGeneration = null
            model.articleRoutes.open(route)
            incoming.data = null
            incoming.removeExtra("type")
            incoming.removeExtra("articleUUID")
        }
    }

    /**
     * Asks the push coordinator which article a pending tap points to. This runs only for an idle
     * authenticated session and, if a generation was already recorded, only within that
     * generation.
     */
    private suspend fun resolvePushRoute() {
        val pending = pendingPush ?: return
        val startedAt = sessionModel?.state?.value ?: return
        if (startedAt.stage != SessionStage.AUTHENTICATED || startedAt.action != null) {
            return
        }
        val expectedGeneration = pendingPushGeneration
        if (expectedGeneration != null && expectedGeneration != startedAt.generation) {
            return
        }
        // Any exception from the coordinator counts as no article, and the pending push is then
        // dropped below.
        val target = try {
            push?.coordinator?.articleForTap(articleId = pending.first, sessionId = pending.second)
        } catch (e: Exception) {
            null
        }
        // The result is discarded if the push or the session changed while it was being resolved.
        val current = sessionModel?.state?.value
        // pendingPush is compared by value, so a newer tap with identical ids still counts as the
        // same push. A missing session model does not discard the result.
        if (pendingPush != pending || current != null && (
                current.stage != SessionStage.AUTHENTICATED ||
                    current.action != null ||
                    current.generation != startedAt.generation
                )
        ) {
            return
        }
        // On success the generation is pinned. A later generation change then hides the article
        // and lets the collector drop the push.
        pendingPushGeneration = startedAt.generation
        target?.let { sessionModel?.articleRoutes?.open(it) }
        // With no target, the tap is abandoned and its extras are removed from the intent.
        if (target == null) {
            pendingPush = null
            pendingPushGeneration = null
            clearPushIntent()
        }
    }

    /**
     * Registers push for the current profile only when the session is authenticated, idle and has
     * a profile. sessionExpired is passed in as the expiry callback.
     */
    private fun synchronizePush() {
        val model = sessionModel ?: return
        val state = model.state.value
        if (state.stage == SessionStage.AUTHENTICATED && state.action == null) {
            state.profile?.let {
                push?.synchronize(it, model::sessionExpired)
            }
        }
    }

    /**
     * Strips the push and article extras from the current intent. The data URI is removed only
     * when no article route is pending, so an article still waiting to be shown keeps its link.
     */
    private fun clearPushIntent() {
        intent.removeExtra(PUSH_SESSION_EXTRA)
        intent.removeExtra("type")
        intent.removeExtra("articleUUID")
        if (sessionModel?.articleRoutes?.pendingArticle?.value == null) {
            intent.data = null
        }
    }
}
