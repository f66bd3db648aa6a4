/*
 * Fetches and deletes this device's push token, both suspending.
 */
package org.elderel.app.push

interface PushTokenClient {
    suspend fun token(): String?
    suspend fun deleteToken()
}
