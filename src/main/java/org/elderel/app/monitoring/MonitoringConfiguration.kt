/*
 * Checks a monitoring environment name and dsn string, giving a configuration for valid input and
 * null for anything invalid, including an unparseable URI.
 */
package org.elderel.app.monitoring

import java.net.URI

data class MonitoringConfiguration(
    val environment: String,
    val dsn: String
) {
    companion object {
        fun parse(
            environment: String,
            dsn: String,
            isTesting: Boolean = false,
        ): MonitoringConfiguration? {
            // Testing builds and any environment other than these two give no configuration.
            if (isTesting || environment !in setOf("development", "production")) {
                return null
            }
            val uri = runCatching { URI(dsn.trim()) }.getOrNull() ?: return null
            // The project id is the last path segment once trailing slashes are dropped, so the
            // path "/api/42/" gives "42".
            val projectId = uri.path.orEmpty().trimEnd('/').substringAfterLast('/')
            // Accepted only for https with a host, user info without a colon, no query or
            // fragment, and an all-digit project id.
            if (
                uri.scheme != "https" ||
                uri.host.isNullOrEmpty() ||
                uri.userInfo.isNullOrEmpty() ||
                uri.userInfo.contains(':') ||
                uri.query != null ||
                uri.fragment != null ||
                projectId.isEmpty() ||
                projectId.any { it !in '0'..'9' }
            ) {
                return null
            }
            return MonitoringConfiguration(
                environment = environment,
                dsn = dsn.trim(),
            )
        }
    }
}
