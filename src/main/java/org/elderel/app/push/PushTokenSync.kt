/*
 * Runs one push synchronization and classifies how it ended, so callers can decide whether to
 * retry, treat the session as expired, or give up.
 */
package org.elderel.app.push

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException

suspend fun reconcilePushToken(synchronize: suspend () -> Unit): PushSyncOutcome = try {
    synchronize()
    PushSyncOutcome.SUCCESS
} catch (e: CancellationException) {
    // Rethrows only if this coroutine itself was cancelled; an aborted sync counts as done.
    coroutineContext.ensureActive()
    PushSyncOutcome.SUCCESS
} catch (error: ApiException) {
    when {
        error.code == ApiErrorCode.UNAUTHORIZED -> PushSyncOutcome.SESSION_EXPIRED
        // 408 and 429 retry, as does any status of 500 or more; a missing status counts as 0, so
        // 404 or null gives FAILURE.
        error.code == ApiErrorCode.HTTP_STATUS && (error.statusCode in listOf(408, 429) || (error.statusCode ?: 0) >= 500) -> PushSyncOutcome.RETRY
        else -> PushSyncOutcome.FAILURE
    }
} catch (e: IOException) {
    PushSyncOutcome.RETRY
} catch (e: Exception) {
    PushSyncOutcome.FAILURE
}
