/*
 * Builds the app's runtime settings from raw strings and validates them, throwing on invalid input
 * instead of returning a partial configuration. parse matches the environment name without regard
 * to case. For non-mock environments it then checks that the API address is an HTTP(S) URL with a
 * host and no credentials, query or fragment.
 */
package org.elderel.app.session

import java.net.URI
import java.net.URISyntaxException

data class AppRuntimeConfiguration(
    val environment: AppEnvironment,
    val apiBaseUrl: String?,
    val googleServerClientId: String,
) {
    val isMock: Boolean
        get() = environment == AppEnvironment.MOCK

    companion object {
        @Throws(URISyntaxException::class)
        fun parse(
            environment: String,
            apiBaseUrl: String,
            googleServerClientId: String,
        ): AppRuntimeConfiguration {
            // An unknown name fails with IllegalStateException from error(), unlike the
            // IllegalArgumentException thrown by require below.
            val selectedEnvironment = AppEnvironment.entries.firstOrNull {
                it.name.equals(environment, ignoreCase = true)
            } ?: error("Unknown application environment")
            // Mock skips every URL check and discards both the given API address and the client
            // id.
            if (selectedEnvironment == AppEnvironment.MOCK) {
                return AppRuntimeConfiguration(selectedEnvironment, null, "")
            }

            val parsed = apiBaseUrl.trim()
            require(parsed.isNotEmpty()) { "Set the API address in local.properties" }
            // A malformed string makes the URI constructor throw URISyntaxException; a relative
            // string parses but fails the host check below.
            val uri = URI(parsed)
            require(uri.scheme in setOf("http", "https") && !uri.host.isNullOrBlank() &&
                uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null
            ) {
                "The API address must be an HTTP(S) URL without credentials, query or fragment"
            }
            if (selectedEnvironment == AppEnvironment.PRODUCTION) {
                require(uri.scheme == "https") { "Production requires HTTPS" }
            }
            // Trailing slashes are dropped so callers can append paths, e.g. a value ending in
            // "/v1/" is stored ending in "/v1". The client id is only trimmed, not validated.
            return AppRuntimeConfiguration(
                selectedEnvironment,
                parsed.trimEnd('/'),
                googleServerClientId.trim(),
            )
        }
    }
}
