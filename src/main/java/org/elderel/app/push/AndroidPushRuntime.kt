/*
 * Connects the push coordinator to Android. The session identity comes from the encrypted token
 * store, Firebase token calls are time-limited, bindings are kept in private shared preferences
 * and article pushes go through AndroidArticleNotifications. get lazily builds one process-wide
 * instance and returns null when the runtime configuration fails to parse or is mock. synchronize
 * and deactivate run coordinator work in a supervised main-thread scope and swallow failures,
 * except that an unauthorized API error calls the session-expired callback. The publication
 * callback raises a revision counter only while the app is marked foreground.
 */
package org.elderel.app.push

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject
import org.elderel.app.BuildConfig
import org.elderel.app.data.AccountProfile
import org.elderel.app.data.ApiClient
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.EncryptedSessionTokenStore
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.sessionStorageIdentifier
import org.elderel.app.data.sha256
import org.elderel.app.session.AppRuntimeConfiguration

private const val FIREBASE_OPERATION_TIMEOUT_MS = 20_000L

/**
 * Limits each Firebase call to FIREBASE_OPERATION_TIMEOUT_MS, so a stalled task cannot hold the
 * coordinator indefinitely.
 */
private suspend fun <T> firebaseOperation(block: suspend () -> T): T = try {
    withTimeout(FIREBASE_OPERATION_TIMEOUT_MS) {
        block()
    }
} catch (error: TimeoutCancellationException) {
    // Propagate real cancellation of the caller; only a timeout becomes an IOException.
    coroutineContext.ensureActive()
    throw IOException("Firebase operation timed out", error)
}

/**
 * Suspends until the Play services Task completes, ignoring completions that arrive after the
 * coroutine has ended. A failed task without an exception resumes with CancellationException.
 */
private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnCompleteListener { task ->
        if (!continuation.isActive) {
            return@addOnCompleteListener
        }
        if (task.isSuccessful) {
            continuation.resume(task.result)
        } else {
            continuation.resumeWithException(
                task.exception ?: CancellationException(
                    "Firebase operation cancelled"
                )
            )
        }
    }
}

class AndroidPushRuntime private constructor(
    context: Context,
    baseUrl: String,
) {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("push.registration", Context.MODE_PRIVATE)
    /**
     * Preference key for the stored binding, computed from the package name and base URL.
     */
    private val key = sessionStorageIdentifier(this.context.packageName, baseUrl)
    private val sessions = EncryptedSessionTokenStore(this.context, baseUrl)
    /**
     * Main.immediate runs launched work without redispatching when already on the main thread, and
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val publications = MutableStateFlow(0)
    /**
     * Set by setForeground and read inside the publication callback, which may run on another
     * thread.
     */
    @Volatile
    private var foreground = false

    val publicationRevision: StateFlow<Int> = publications.asStateFlow()
    val notifications = AndroidArticleNotifications(this.context)
    val coordinator = PushCoordinator(
        sessions = object : PushSessionSource {
            // The session identity is the SHA-256 of the current, non-blank access token.
            override suspend fun identity(): String? = sessions.accessToken()?.takeIf(String::isNotBlank)?.let(::sha256)
        },
        registration = ApiPushRegistration(ApiClient(baseUrl = baseUrl, tokenStore = sessions)),
        tokens = object : PushTokenClient {
            override suspend fun token(): String {
                val messaging = FirebaseMessaging.getInstance()
                messaging.isAutoInitEnabled = false
                // A blank token fails require with IllegalArgumentException rather than being
                // handed to the coordinator.
                return firebaseOperation { messaging.token.awaitResult() }.also { require(it.isNotBlank()) }
            }

            override suspend fun deleteToken() {
                val messaging = FirebaseMessaging.getInstance()
                messaging.isAutoInitEnabled = false
                firebaseOperation { messaging.deleteToken().awaitResult() }
            }
        },
        bindings = object : PushBindingStore {
            // A missing key, malformed JSON, a missing field or an unknown language name all read
            // as no binding, not as an error.
            override suspend fun read(): PushBinding? = withContext(Dispatchers.IO) {
                val stored = preferences.getString(key, null) ?: return@withContext null
                try {
                    JSONObject(stored).run {
                        PushBinding(
                            sessionIdentity = getString("identity"),
                            sessionUUID = getString("sessionUUID"),
                            language = FeedLanguage.valueOf(getString("language")),
                        )
                    }
                } catch (_: Exception) {
                    null
                }
            }

            override suspend fun write(binding: PushBinding?) {
                withContext(Dispatchers.IO) {
                    val editor = preferences.edit()
                    if (binding == null) {
                        // A null binding erases the stored entry instead of storing an empty one.
                        editor.remove(key)
                    } else {
                        editor.putString(
                            key,
                            JSONObject()
                                .put("identity", binding.sessionIdentity)
                                .put("sessionUUID", binding.sessionUUID)
                                .put("language", binding.language.name)
                                .toString(),
                        )
                    }
                    // commit is synchronous, and a false result becomes an IllegalStateException,
                    // so a failed save reaches the coordinator rather than being lost.
                    check(editor.commit()) { "Could not save notification registration" }
                }
            }
        },
        notifications = notifications,
        onPublication = {
            if (foreground) publications.update { it + 1 }
        },
    )

    fun setForeground(value: Boolean) { foreground = value }

    fun permissionWasRequested(): Boolean = preferences.getBoolean("permission_requested", false)

    fun markPermissionRequested() {
        // apply saves in the background, unlike the binding writes, which commit synchronously.
        preferences.edit().putBoolean("permission_requested", true).apply()
    }

    /**
     * Returns at once, and notification permission is read only when the launched work starts.
     * Only an UNAUTHORIZED ApiException reaches onSessionExpired, while cancellation and every
     * other failure are swallowed.
     */
    fun synchronize(profile: AccountProfile, onSessionExpired: () -> Unit) {
        scope.launch {
            try {
                coordinator.synchronize(profile.language, notifications.isAllowed())
            } catch (_: CancellationException) {
            } catch (exception: ApiException) {
                if (exception.code == ApiErrorCode.UNAUTHORIZED) onSessionExpired()
            } catch (_: Exception) {
            }
        }
    }

    /**
     * stop runs in the caller's coroutine and returns the cleanup input. The cleanup then runs in
     * this runtime's own scope, so it can outlive the caller, and its failures are ignored.
     */
    suspend fun deactivate() {
        val cleanup = coordinator.stop()
        scope.launch {
            try {
                coordinator.cleanup(cleanup)
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        @Volatile private var runtime: AndroidPushRuntime? = null

        /**
         * Double-checked locking on the volatile field creates at most one instance, and later
         * calls reuse it whatever context they pass.
         */
        fun get(context: Context): AndroidPushRuntime? {
            val configuration = runCatching {
                AppRuntimeConfiguration.parse(
                    environment = BuildConfig.APP_ENVIRONMENT,
                    apiBaseUrl = BuildConfig.API_BASE_URL,
                    googleServerClientId = BuildConfig.GOOGLE_SERVER_CLIENT_ID,
                )
            }.getOrNull() ?: return null
            if (configuration.isMock) return null
            return runtime ?: synchronized(this) {
                // requireNotNull throws if a non-mock configuration has no API base URL.
                runtime ?: AndroidPushRuntime(
                    context.applicationContext,
                    requireNotNull(configuration.apiBaseUrl),
                ).also { runtime = it }
            }
        }
    }
}
