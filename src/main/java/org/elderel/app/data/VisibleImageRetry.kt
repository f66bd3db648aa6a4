/*
 * Runs an image load and retries it on transient failures, allowing at most three attempts with
 * waits of 1 s and then 3 s between them. Each failure, and any null result, goes to the error
 * reporter with the host, the attempt number and whether a retry follows, but only when an image
 * URL was passed. Cancellation is checked around every load and rethrown as is, so a cancelled
 * caller gets no retry and no report.
 */
package org.elderel.app.data

import java.io.EOFException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import org.elderel.app.monitoring.AppMonitoring
import org.elderel.app.monitoring.ErrorReporter

suspend fun <T> loadVisibleImageWithRetry(
    load: suspend () -> T,
    sleep: suspend (millis: Long) -> Unit = { delay(it) },
    imageUrl: String? = null,
    errorReporter: ErrorReporter = AppMonitoring,
): T {
    // Null when no URL is given, which turns reporting off; an unparsable URL or one without a
    // host gives "" and is still reported.
    val host = imageUrl?.let { runCatching { URI(it).host ?: "" }.getOrDefault("") }

    var attempt = 0
    while (true) {
        currentCoroutineContext().ensureActive()
        try {
            val result = load()
            // Checked again after the load so a result that arrives after cancellation is not
            // returned.
            currentCoroutineContext().ensureActive()
            // A null result is still returned, but it is reported as an invalid response with no
            // retry.
            if (result == null) {
                reportImageFailure(
                    host = host,
                    reporter = errorReporter,
                    error = ApiException(ApiErrorCode.INVALID_RESPONSE),
                    attempt = attempt + 1,
                    willRetry = false,
                )
            }
            return result
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Throws before reporting if the failure came from cancelling the coroutine.
            currentCoroutineContext().ensureActive()
            // attempt starts at 0, so only the first two failures can retry and the third always
            // rethrows.
            val willRetry = attempt < 2 && error.isTransientImageFailure()
            reportImageFailure(
                host = host,
                reporter = errorReporter,
                error = error,
                attempt = attempt + 1,
                willRetry = willRetry,
            )
            if (!willRetry) throw error
            sleep(if (attempt == 0) 1_000L else 3_000L)
        }
        attempt++
    }
}

private fun reportImageFailure(
    host: String?,
    reporter: ErrorReporter,
    error: Exception,
    attempt: Int,
    willRetry: Boolean,
) {
    if (host == null) return
    // HTTP failures are reported as an ApiException carrying the status code, not the original
    // exception.
    val reported = if (error is RemoteImageHttpException) {
        ApiException(ApiErrorCode.HTTP_STATUS, error.statusCode)
    } else {
        error
    }
    reporter.capture(
        error = reported,
        operation = "image.load",
        context = mapOf(
            "host" to host,
            "attempt" to attempt,
            "will_retry" to willRetry,
        ),
    )
}

/**
 * Timeouts, throttling, the listed 5xx statuses, and socket, DNS and EOF errors count as
 * transient; any other exception fails at once.
 */
private fun Exception.isTransientImageFailure(): Boolean = when (this) {
    is RemoteImageHttpException -> statusCode in setOf(408, 429, 500, 502, 503, 504)
    is SocketTimeoutException,
    is UnknownHostException,
    is SocketException,
    is EOFException,
    -> true
    else -> false
}
