/*
 * Checks AppRuntimeConfiguration.parse, which turns an environment name, a server address and a
 * client id into a configuration or throws. The environment name matches without regard to case.
 * An unknown name fails with IllegalStateException. Addresses are trimmed of spaces and a trailing
 * slash, and a bad address fails with IllegalArgumentException.
 */
package org.elderel.app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class AppRuntimeConfigurationTest {
    /**
     * Gives the client id a valid default, so each case changes only what it tests.
     */
    private fun parse(environment: String, url: String, clientId: String = "client") =
        AppRuntimeConfiguration.parse(environment, url, clientId)

    @Test
    fun environmentIsChosenByNameAndMockNeedsNoServer() {
        assertEquals(AppEnvironment.DEVELOPMENT, parse("Development", "http://10.0.2.2:8080/api").environment)
        // Mock ignores the address and the client id, even when they are invalid.
        assertEquals(AppRuntimeConfiguration(AppEnvironment.MOCK, null, ""), parse("MOCK", "not a url", " id "))
        assertThrows(IllegalStateException::class.java) { parse("staging", "https://api.example.test") }
    }

    @Test
    fun serverAddressIsValidatedAndNormalised() {
        assertEquals(
            AppRuntimeConfiguration(AppEnvironment.PRODUCTION, "https://api.example.test/api/v1", "id"),
            parse("production", " https://api.example.test/api/v1/ ", " id "),
        )
        // Each pair breaks one rule: production refuses plain http, which development accepts
        // above. The others have no address, a wrong scheme, no host, user info, a query or a
        // fragment.
        val rejected = listOf(
            "production" to "http://api.example.test",
            "development" to "",
            "development" to "ftp://api.example.test",
            "development" to "https:/api/v1",
            "development" to "https://user@api.example.test",
            "development" to "https://api.example.test/?a=1",
            "development" to "https://api.example.test/#top",
        )
        for ((environment, url) in rejected) {
            // The url is the assertion message, so a failure names the address that was accepted.
            assertThrows(url, IllegalArgumentException::class.java) { parse(environment, url) }
        }
    }
}
