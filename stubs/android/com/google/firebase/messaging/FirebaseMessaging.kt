// Stand-in for Firebase Cloud Messaging's client (com.google.firebase:firebase-messaging), which can't
// issue tokens here. Only the members the app calls. A token is made on the first request and kept
// in this process until deleteToken; the host hands messages and new tokens to the app's
// FirebaseMessagingService itself.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    @Volatile
    var isAutoInitEnabled: Boolean = true

    @Volatile
    private var current: String? = null

    val token: Task<String>
        get() = synchronized(this) {
            Tasks.forResult(current ?: "stand-in:${UUID.randomUUID()}".also { current = it })
        }

    fun deleteToken(): Task<Void> {
        synchronized(this) { current = null }
        return Tasks.forResult(null)
    }

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
