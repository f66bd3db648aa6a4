package org.elderel.app.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * GET through the installed HttpResponseCache. A status outside 200..299 is returned as is, with
 * whatever body came with it.
 */
suspend fun downloadImage(url: String): ImageResponse = withContext(Dispatchers.IO) {
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.useCaches = true
        val statusCode = connection.responseCode
        val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
        ImageResponse(statusCode, stream?.use { it.readBytes() } ?: ByteArray(0))
    } finally {
        connection.disconnect()
    }
}
