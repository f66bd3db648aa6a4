package org.elderel.app.monitoring

import java.io.IOException
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MonitoringConfigurationTest {
    private val dsn = "https://key@k1.hawk.so/0"

    @Test
    fun parseAcceptsOnlyRealEnvironmentsWithAProjectDsn() {
        assertEquals(MonitoringConfiguration("development", dsn), MonitoringConfiguration.parse("development", " $dsn "))
        assertNull(MonitoringConfiguration.parse("production", dsn, isTesting = true))
        assertNull(MonitoringConfiguration.parse("mock", dsn))
        for (bad in listOf(
            "http://key@k1.hawk.so/0",
            "https://k1.hawk.so/0",
            "https://key:secret@k1.hawk.so/0",
            "https://key@k1.hawk.so/",
            "https://key@k1.hawk.so/project",
            "https://key@k1.hawk.so/0?x=1",
            "https://key@k1.hawk.so/0#x",
            "https://key@/0",
            "::",
        )) {
            assertNull(bad, MonitoringConfiguration.parse("production", bad))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun operation(event: io.sentry.SentryEvent) = event.contexts["operation"] as Map<String, Any>

    @Test
    fun eventCarriesOnlyCategoryCodeAndAllowedContext() {
        val context = AppMonitoring.apiContext("https://api.example.test/api/v1", "panel/articles/0f8f-42?x=1", "GET") +
            mapOf("token" to "secret", "failure" to "forged")
        val error = ApiException(ApiErrorCode.HTTP_STATUS, 503, cause = IOException("socket", ApiException(ApiErrorCode.UNAUTHORIZED, 401)))
        val event = AppMonitoring.event(error, "api.request", context)

        val message = "api.request failed: http (503) on api.example.test"
        assertEquals(message, event.message?.formatted)
        assertEquals("api.request" to message, event.exceptions!!.single().let { it.type to it.value })
        assertEquals(
            mapOf(
                "host" to "api.example.test", "route" to "panel/articles/:id", "method" to "GET",
                "name" to "api.request", "failure" to "http", "domain" to ApiException::class.java.name, "code" to 503,
                "underlying_errors" to listOf(
                    mapOf("domain" to IOException::class.java.name),
                    mapOf("domain" to ApiException::class.java.name, "code" to 401),
                ),
            ),
            operation(event),
        )

        // Without a status or host the message shrinks; plain IO failures are "network".
        assertEquals("auth failed: unauthorized", AppMonitoring.event(ApiException(ApiErrorCode.UNAUTHORIZED), "auth").message?.formatted)
        assertEquals("image.load failed: network", AppMonitoring.event(IOException("x"), "image.load").message?.formatted)
        assertEquals(IllegalStateException::class.java.name, operation(AppMonitoring.event(IllegalStateException(), "op"))["failure"])
    }
}
