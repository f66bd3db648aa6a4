package org.elderel.app.data

import java.net.HttpURLConnection
import java.net.ProtocolException
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Default ApiTransport on HttpURLConnection. Responses of 400 and above are read from the error
 * stream; the reported URL is the one the response came from, after redirects.
 */
class UrlConnectionApiTransport : ApiTransport {
    override suspend fun execute(request: ApiRequest): ApiResponse = withContext(Dispatchers.IO) {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.setMethod(request.method)
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (request.body != null) {
                connection.doOutput = true
                connection.outputStream.use { it.write(request.body.toByteArray()) }
            }
            val statusCode = connection.responseCode
            val stream = if (statusCode >= 400) connection.errorStream else connection.inputStream
            val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            ApiResponse(statusCode, body, connection.url.toString())
        } finally {
            connection.disconnect()
        }
    }
}

/**
 * The desktop JVM's HttpURLConnection rejects PATCH, which Android's accepts; the method field is
 * then set directly.
 */
private fun HttpURLConnection.setMethod(method: String) {
    try {
        requestMethod = method
    } catch (error: ProtocolException) {
        HttpURLConnection::class.java.getDeclaredField("method").apply { isAccessible = true }
            .set(this, method)
    }
}
