/*
 * Deployment target: MOCK needs no API address, and PRODUCTION requires HTTPS.
 */
package org.elderel.app.session

enum class AppEnvironment {
    MOCK,
    DEVELOPMENT,
    PRODUCTION,
}
