// Stand-in for firebase-messaging's RemoteMessage. Built from the message's extras as FCM hands them
// over: "gcm.n."-prefixed keys form the notification payload, the other string extras the data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {
    val data: Map<String, String>
        get() = extras.keySet()
            .filterNot { it.startsWith("gcm.") || it.startsWith("google.") }
            .mapNotNull { key -> extras.getString(key)?.let { key to it } }
            .toMap()

    val notification: Notification?
        get() = if (extras.keySet().any { it.startsWith("gcm.n.") }) Notification(extras) else null

    class Notification internal constructor(extras: Bundle) {
        val title: String? = extras.getString("gcm.n.title")
        val body: String? = extras.getString("gcm.n.body")
    }
}
