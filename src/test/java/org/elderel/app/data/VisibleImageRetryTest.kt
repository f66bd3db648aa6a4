package org.elderel.app.data

import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.elderel.app.monitoring.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class VisibleImageRetryTest {
    private val reports = mutableListOf<Triple<Throwable, String, Map<String, Any>>>()
    private val reporter = object : ErrorReporter {
        override fun capture(error: Throwable, operation: String, context: Map<String, Any>) {
            reports += Triple(error, operation, context)
        }
    }
    private val sleeps = mutableListOf<Long>()

    private fun load(vararg outcomes: Exception?, url: String? = "https://images.example.test/a.png"): Result<String> {
        var calls = 0
        return runCatching {
            runBlocking {
                loadVisibleImageWithRetry(
                    load = { outcomes.getOrNull(calls++)?.let { throw it } ?: "image" },
                    sleep = { sleeps += it },
                    imageUrl = url,
                    errorReporter = reporter,
                )
            }
        }
    }

    @Test
    fun transientFailuresAreRetriedAndReported() {
        assertEquals("image", load(RemoteImageHttpException(503), java.net.SocketTimeoutException()).getOrThrow())
        assertEquals(listOf(1_000L, 3_000L), sleeps)
        // An HTTP failure is reported by its status only.
        val first = reports[0].first as ApiException
        assertEquals(ApiErrorCode.HTTP_STATUS to 503, first.code to first.statusCode)
        assertEquals("image.load", reports[0].second)
        assertEquals(mapOf("host" to "images.example.test", "attempt" to 1, "will_retry" to true), reports[0].third)
        assertEquals(mapOf("host" to "images.example.test", "attempt" to 2, "will_retry" to true), reports[1].third)

        // The third failure, or a lasting one (404, another I/O error), is not retried and is rethrown.
        reports.clear()
        sleeps.clear()
        val third = RemoteImageHttpException(502)
        assertSame(third, load(RemoteImageHttpException(500), RemoteImageHttpException(429), third).exceptionOrNull())
        assertEquals(listOf(false), reports.drop(2).map { it.third["will_retry"] })
        for (lasting in listOf(RemoteImageHttpException(404), IOException("broken"))) {
            sleeps.clear()
            assertSame(lasting, load(lasting).exceptionOrNull())
            assertEquals(emptyList<Long>(), sleeps)
        }
        // Without a URL (bundled artwork) nothing is reported.
        reports.clear()
        load(RemoteImageHttpException(503), url = null)
        assertEquals(0, reports.size)
    }
}
