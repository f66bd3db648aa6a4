package org.elderel.app.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/**
 * Handles data-only messages; messages carrying a notification payload are ignored.
 * Errors raised while processing a single message are swallowed.
 */
class ElderelMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        // The sync goes through WorkManager so it can wait for a network and retry.
        if (AndroidPushRuntime.get(this) != null) PushTokenSyncWorker.enqueue(this)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val runtime = AndroidPushRuntime.get(this) ?: return
        if (message.notification != null) return
        // Blocks until receive finishes, so the message is handled before this callback returns.
        runBlocking(Dispatchers.IO) {
            try {
                runtime.coordinator.receive(message.data)
            } catch (_: Exception) {
                return@runBlocking
            }
        }
    }
}
