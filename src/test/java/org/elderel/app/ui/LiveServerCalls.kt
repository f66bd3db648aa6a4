package org.elderel.app.ui

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.elderel.app.AppDriver
import org.elderel.app.BuildConfig
import org.elderel.app.data.EncryptedSessionTokenStore
import org.json.JSONObject

/** The session token the app keeps (EncryptedSessionTokenStore's prefs). */
internal fun AppDriver.token(): String? =
    runBlocking { EncryptedSessionTokenStore(app, BuildConfig.API_BASE_URL).accessToken() }

/** The stand-in's API called over HTTP with a session token, to see what the app's actions did there: status to body. */
internal fun serverCall(path: String, token: String?, method: String = "GET"): Pair<Int, JSONObject> {
    val connection = URL("${BuildConfig.API_BASE_URL}/$path").openConnection() as HttpURLConnection
    connection.requestMethod = method
    connection.useCaches = false
    token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
    val status = connection.responseCode
    return status to JSONObject((if (status >= 400) connection.errorStream else connection.inputStream).readBytes().decodeToString())
}
