package org.elderel.app.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.DateTimeException
import org.json.JSONException

suspend fun <T> decodeResponse(block: suspend () -> T): T = try {
    block()
} catch (error: JSONException) {
    throw ApiException(ApiErrorCode.INVALID_RESPONSE, cause = error)
} catch (error: DateTimeException) {
    throw ApiException(ApiErrorCode.INVALID_RESPONSE, cause = error)
} catch (error: IllegalArgumentException) {
    throw ApiException(ApiErrorCode.INVALID_RESPONSE, cause = error)
}

/** HTTP(S) URI with a non-empty host and no URI userinfo. */
fun isHttpUri(uri: URI): Boolean {
    val scheme = uri.scheme?.lowercase()
    return scheme in listOf("http", "https") && !uri.host.isNullOrEmpty() && uri.userInfo == null
}

/** HTTP(S) API base without query or fragment. */
fun validatedBaseUrl(value: String): URI {
    val uri = try {
        URI(value)
    } catch (_: Exception) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }
    if (!isHttpUri(uri) ||
        uri.query != null ||
        uri.fragment != null
    ) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }
    return uri
}

fun sameOrigin(first: String, second: String): Boolean {
    // Falls back to the scheme's default port when none is given.
    fun port(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", ignoreCase = true) -> 443
        else -> 80
    }

    return try {
        val firstUri = URI(first)
        val secondUri = URI(second)
        isHttpUri(firstUri) && isHttpUri(secondUri) &&
            firstUri.scheme.equals(secondUri.scheme, ignoreCase = true) &&
            firstUri.host.equals(secondUri.host, ignoreCase = true) &&
            port(firstUri) == port(secondUri)
    } catch (_: Exception) {
        false
    }
}

/**
 * Validates every decoded path segment and verifies that a relative
 * segment cannot move the final URI to another origin.
 */
@Throws(ApiException::class)
fun requestUrl(
    base: String,
    path: String,
    query: Map<String, String>,
): String {
    validatedBaseUrl(base)
    val pathSegments = try {
        path.split('/').map { URLDecoder.decode(it, "UTF-8") }
    } catch (_: Exception) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }
    if (path.isBlank() ||
        path.any { it in "?&" } ||
        pathSegments.any { segment ->
            segment.isEmpty() || segment == "." || segment == ".." ||
                '/' in segment || '\\' in segment
        }
    ) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }

    val encodedQuery = query
        .entries
        .joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    val url = "${base.trimEnd('/')}/$path" +
        if (encodedQuery.isEmpty()) "" else "?$encodedQuery"
    if (!sameOrigin(base, url)) throw ApiException(ApiErrorCode.INVALID_URL)
    return url
}

fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
        "%02x".format(it)
    }
