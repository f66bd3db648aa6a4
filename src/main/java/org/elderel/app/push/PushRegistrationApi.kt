/*
 * Server call attaching a push token, or null to detach, returning the session UUID.
 */
package org.elderel.app.push

interface PushRegistrationApi {
    suspend fun register(expectedIdentity: String?, token: String?): String
}
