package org.elderel.app.push

import com.google.android.gms.tasks.Task
import java.io.IOException
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

private const val FIREBASE_OPERATION_TIMEOUT_MS = 20_000L

/**
 * Every Firebase call gets a 20-second limit. Exceeding it surfaces as an IOException, not as
 * cancellation.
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
 * Completions that arrive after the coroutine is cancelled are ignored. A failed task with no
 * exception resumes with a CancellationException.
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
                task.exception ?: java.util.concurrent.CancellationException(
                    "Firebase operation cancelled"
                )
            )
        }
    }
}
