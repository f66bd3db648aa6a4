/*
 * Keeps the stored access token consistent while restore, sign-in, sign-out and invalidation run
 * concurrently. Each session change takes a new revision number under one mutex. A slow operation
 * snapshots that revision before its network call and writes the token only if the revision is
 * still the one it saw. When it loses that race, restore and sign-in throw a
 * CancellationException, while sign-out skips its clear. Storage and response failures go to the
 * error reporter, tagged by operation.
 */
package org.elderel.app.data

import android.os.Build
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.elderel.app.monitoring.AppMonitoring
import org.elderel.app.monitoring.ErrorReporter

class LiveAuthenticationRepository(
    private val api: ApiClient,
    private val tokenStore: SessionTokenStore,
    private val errorReporter: ErrorReporter = AppMonitoring,
) : AuthenticationRepository {
    private val sessionMutation = Mutex()
    /**
     * Only read or written while holding sessionMutation; a changed value tells an in-flight
     * operation that another session change happened meanwhile.
     */
    private var revision = 0L

    override suspend fun restoreSession(): Boolean {
        val snapshot = try {
            sessionMutation.withLock {
                revision to tokenStore.accessToken()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            coroutineContext.ensureActive()
            errorReporter.capture(error, "auth.session.restore", emptyMap())
            return false
        }
        // A null or blank token means there is nothing to restore, so the network probe is
        // skipped.
        val token = snapshot.second?.takeUnless { it.isBlank() } ?: return false
        return try {
            // The profile request only tests whether the token is still accepted; its response is
            // ignored.
            api.withSession(token) { session -> session.send("panel/profile") }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // Only UNAUTHORIZED marks the token as dead; any other API error leaves the session in
            // place.
            if (error.code != ApiErrorCode.UNAUTHORIZED) {
                true
            } else {
                // Only drop the token if no other session change happened meanwhile.
                sessionMutation.withLock {
                    // For example, restore snapshots revision 3 and a sign-in meanwhile moves it
                    // to 4, so restore cancels instead of wiping the newly saved token.
                    if (revision != snapshot.first || tokenStore.accessToken() != token) {
                        throw CancellationException("Session changed")
                    }
                    revision += 1
                    clearAccessToken()
                }
                false
            }
        } catch (error: Exception) {
            // Errors other than API failures keep the stored session.
            true
        }
    }

    override suspend fun signIn(
        provider: AuthProvider,
        idToken: String?,
        languageCode: String?,
    ) {
        val identityToken = idToken?.takeUnless { it.isBlank() } ?: run {
            val error = ApiException(ApiErrorCode.MISSING_IDENTITY_TOKEN)
            coroutineContext.ensureActive()
            errorReporter.capture(error, "auth.identity", mapOf("provider" to provider.tag))
            throw error
        }
        // Claims a revision before the request, so a sign-out or another sign-in started while
        // this request is in flight makes this one stale.
        val signInRevision = sessionMutation.withLock { (revision + 1).also { revision = it } }
        val deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim()
        val body = JSONObject().put(
            "session",
            JSONObject()
                .put("idToken", identityToken)
                .put("devicePlatform", "android")
                .put("deviceName", deviceName)
                .also { payload ->
                    languageCode?.let { payload.put("languageCode", it) }
                },
        )
        val response = api.request("auth/${provider.tag}/sessions", "POST", body = body, authenticated = false)
        try {
            val token = decodeResponse { response.getJSONObject("item").stringValue("tokenJWT").trim() }
            // A token that is empty after trimming counts as an invalid response and is reported
            // below.
            if (token.isEmpty()) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            sessionMutation.withLock {
                coroutineContext.ensureActive()
                // For example, sign-in claimed revision 4 and a sign-out moved it to 5, so nothing
                // is saved and the caller sees cancellation.
                if (revision != signInRevision) throw CancellationException("Session changed")
                tokenStore.saveAccessToken(token)
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            coroutineContext.ensureActive()
            errorReporter.capture(error, "auth.session", mapOf("provider" to provider.tag))
            throw error
        }
    }

    override suspend fun signOut() {
        // Bumping the revision first makes any sign-in or restore still in flight discard its
        // result.
        val snapshot = sessionMutation.withLock {
            (revision + 1).also { revision = it } to tokenStore.accessToken()
        }
        try {
            val token = snapshot.second
            if (token != null) api.withSession(token) { client -> client.send("panel/sessions", "DELETE") }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failed remote logout still clears the local session.
        } finally {
            // NonCancellable lets the local clear run even when the caller is cancelled during the
            // remote logout.
            withContext(NonCancellable) {
                sessionMutation.withLock {
                    // Skipped if a newer sign-in has stored another token or bumped the revision
                    // since the snapshot.
                    if (revision == snapshot.first && tokenStore.accessToken() == snapshot.second) {
                        revision += 1
                        clearAccessToken()
                    }
                }
            }
        }
    }

    override suspend fun invalidateSession() {
        // Clears unconditionally; the bump still invalidates every snapshot taken before this
        // call.
        sessionMutation.withLock {
            revision += 1
            clearAccessToken()
        }
    }

    /**
     * Callers already hold sessionMutation; storage failures are reported and rethrown, while
     * cancellation passes through unreported.
     */
    private suspend fun clearAccessToken() {
        try {
            tokenStore.saveAccessToken(null)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            coroutineContext.ensureActive()
            errorReporter.capture(error, "auth.session.invalidate", emptyMap())
            throw error
        }
    }
}
