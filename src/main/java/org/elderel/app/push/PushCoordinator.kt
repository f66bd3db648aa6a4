/*
 * Keeps push registration in step with the signed-in session and filters incoming article pushes
 * against it. The gate mutex guards in-memory state and the binding store; the requests mutex
 * serializes network steps. A revision counter advances on stops, re-enables and session switches,
 * and work done outside the gate rechecks it so stale steps give up. A stop yields a PushCleanup
 * that cleanup runs later to detach and delete the token.
 */
package org.elderel.app.push

import java.util.concurrent.CancellationException
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.FeedLanguage
import org.elderel.app.session.ArticleRoute

/**
 * Accepts only a 36-character value whose UUID string form equals it ignoring case, returning the
 * lowercase form, so AAAAAAAA-BBBB-CCCC-DDDD-EEEEEEEEEEEE becomes
 * aaaaaaaa-bbbb-cccc-dddd-eeeeeeeeeeee.
 */
fun canonicalSessionId(value: String?): String? = if (value?.length == 36) try { UUID.fromString(value).toString() } catch (e: IllegalArgumentException) { null }?.takeIf { it.equals(value, ignoreCase = true) } else null

class PushCoordinator(
    private val sessions: PushSessionSource,
    private val registration: PushRegistrationApi,
    private val tokens: PushTokenClient,
    private val bindings: PushBindingStore,
    private val notifications: ArticleNotifications,
    private val onPublication: () -> Unit = {},
) {
    private val gate = Mutex()
    private val requests = Mutex()
    // A mismatch with a captured value means a stop or session change happened meanwhile.
    private var revision = 0L
    private var identity: String? = null
    private var enabled = false
    // Makes receive and articleForTap ignore pushes until synchronize enables again.
    private var locallyStopped = false
    // isStopped requires equality, so clearing or replacing this voids older cleanups.
    private var pendingCleanup: PushCleanup? = null

    suspend fun synchronize(language: FeedLanguage, allowed: Boolean) {
        // Captured now so the overload quits if a stop lands while work runs outside the lock.
        val expected = gate.withLock { revision }
        synchronize(language, allowed, expected)
    }

    private suspend fun synchronize(language: FeedLanguage, allowed: Boolean, expectedRevision: Long) {
        notifications.ensureChannel(language)
        val current = sessions.identity()
        var cleanup: PushCleanup? = null

        // A null version means push was stopped and the returned cleanup must run.
        val version: Long? = gate.withLock {
            if (revision != expectedRevision) return
            if (current == null || !allowed || !notifications.isAllowed()) {
                cleanup = stopLocked()
                return@withLock null
            }
            // The same enabled session keeps its revision, so an in-flight registration stays
            // valid; switching sessions at revision 3 moves it to 4 and voids the old request.
            if (identity != current || !enabled) revision += 1
            identity = current
            enabled = true
            locallyStopped = false
            // Re-enabling voids any queued cleanup.
            pendingCleanup = null
            // A binding from another session is dropped with its notifications.
            if (bindings.read()?.sessionIdentity != current) {
                bindings.write(null)
                notifications.clear()
            }
            revision
        }
        if (version == null) {
            cleanup?.let { this.cleanup(it) }
            return
        }
        requireNotNull(current)
        requests.withLock {
            if (!isCurrent(version, current)) return
            val token = tokens.token()
            // Rechecked because a stop can run while token() suspends.
            if (!isCurrent(version, current)) return
            val receipt = try {
                registration.register(current, token)
            } catch (error: ApiException) {
                // Only a 401 for the still-current revision and session stops push; the error is
                // rethrown either way.
                if (error.code == ApiErrorCode.UNAUTHORIZED) {
                    gate.withLock {
                        if (version == revision && identity == current && sessions.identity() == current) {
                            stopLocked()
                        }
                    }
                }
                throw error
            }
            gate.withLock {
                // A receipt that is not a canonical UUID throws IllegalStateException.
                if (version == revision && enabled && identity == current && sessions.identity() == current) {
                    val sessionUuid = canonicalSessionId(receipt) ?: error("Invalid push session receipt")
                    bindings.write(
                        PushBinding(
                            sessionIdentity = current,
                            sessionUUID = sessionUuid,
                            language = language,
                        ),
                    )
                }
            }
        }
    }

    suspend fun deactivate() {
        cleanup(stop())
    }

    suspend fun stop(): PushCleanup = gate.withLock { stopLocked() }

    // Must run with gate held. A repeat stop with nothing stored returns the pending cleanup
    // rather than bumping the revision and voiding it; the target falls back to the stored
    // binding's identity.
    private suspend fun stopLocked(): PushCleanup {
        val stored = bindings.read()
        pendingCleanup?.takeIf { !enabled && identity == null && stored == null }?.let { return it }
        val target = identity ?: stored?.sessionIdentity
        revision += 1
        identity = null
        enabled = false
        locallyStopped = true
        bindings.write(null)
        notifications.clear()
        return PushCleanup(revision, target).also { pendingCleanup = it }
    }

    suspend fun cleanup(operation: PushCleanup) {
        requests.withLock {
            // isStopped is rechecked between steps so a resync aborts the cleanup.
            if (!isStopped(operation)) return
            operation.identity?.let { current ->
                try {
                    registration.register(current, null)
                } catch (error: CancellationException) {
                    // Rethrows only if this coroutine was cancelled; a detach refused because the
                    // session changed is otherwise ignored.
                    coroutineContext.ensureActive()
                } catch (_: Exception) {
                    // Best effort; failures are ignored.
                }
                if (!isStopped(operation)) return
                try {
                    tokens.deleteToken()
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Best effort; failures are ignored.
                }
            }
            gate.withLock {
                if (pendingCleanup == operation) pendingCleanup = null
            }
        }
    }

    suspend fun tokenChanged() {
        val (binding, version) = gate.withLock {
            // Binding and revision are read together, so a stop after this makes the resync a
            // no-op.
            bindings.read()?.let { it to revision } ?: return
        }
        if (sessions.identity() != binding.sessionIdentity) return
        synchronize(binding.language, notifications.isAllowed(), version)
    }

    suspend fun receive(data: Map<String, String?>): Boolean {
        val push = ArticlePush.parse(data) ?: return false
        return gate.withLock {
            // False unless the payload's session UUID matches the binding for the live session and
            // push was not stopped locally.
            val binding = matchingBinding(push.sessionId) ?: return false
            if (!notifications.isAllowed()) return false
            onPublication()
            notifications.show(push, binding.language)
            true
        }
    }

    suspend fun articleForTap(articleId: String?, sessionId: String?): String? = gate.withLock {
        val session = canonicalSessionId(sessionId) ?: return null
        matchingBinding(session) ?: return null
        ArticleRoute.parse(null, "articlePublished", articleId)?.also { onPublication() }
    }

    private suspend fun matchingBinding(session: String?): PushBinding? {
        if (locallyStopped) return null
        val binding = bindings.read() ?: return null
        if (binding.sessionUUID != session) return null
        return binding.takeIf { sessions.identity() == it.sessionIdentity }
    }

    private suspend fun isCurrent(version: Long, current: String): Boolean = gate.withLock {
        version == revision && enabled && identity == current && sessions.identity() == current
    }

    private suspend fun isStopped(operation: PushCleanup): Boolean = gate.withLock {
        revision == operation.revision && !enabled && identity == null && pendingCleanup == operation
    }
}
