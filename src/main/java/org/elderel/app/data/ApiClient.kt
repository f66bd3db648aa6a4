/*
 * Builds, sends and checks JSON calls against one fixed HTTP(S) base, turning every failure into
 * an ApiException code or a rethrown error. Each call takes this path: requestUrl checks the path,
 * send attaches the bearer token and checks the reply's origin and status, and decode maps parse
 * errors to INVALID_RESPONSE. All of this runs inside monitored, which reports failures to
 * errorReporter. fetchPage and fetchAllPages add page checks on top of this. withSession lends out
 * a copy of the client tied to one token, so that work stops if the stored session changes.
 */
package org.elderel.app.data

import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.DateTimeException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import org.json.JSONException
import org.json.JSONObject
import org.elderel.app.monitoring.AppMonitoring
import org.elderel.app.monitoring.ErrorReporter

class ApiClient(
    val baseUrl: String,
    private val tokenStore: SessionTokenStore,
    private val transport: ApiTransport = UrlConnectionApiTransport(),
    private val errorReporter: ErrorReporter = AppMonitoring
) {
    /**
     * A bad base fails here with INVALID_URL, so every later call can rely on a valid HTTP(S) base
     * with no query or fragment.
     */
    init {
        validatedBaseUrl(baseUrl)
    }

    suspend fun request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): JSONObject {
        val response = send(path, method, query, body, authenticated)
        // JSON is parsed only after send returns a 2xx body, so a non-JSON error page never
        // reaches the parser.
        return decode(path, method) { JSONObject(response) }
    }

    /**
     * Runs the block through decodeResponse inside monitored, so a parse failure is reported once
     * as INVALID_RESPONSE.
     */
    internal suspend fun <T> decode(path: String, method: String = "GET", block: () -> T): T =
        monitored("api.decode", path, method) { decodeResponse { block() } }

    suspend fun send(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: JSONObject? = null,
        authenticated: Boolean = true
    ): String {
        coroutineContext.ensureActive()
        return monitored("api.request", path, method) {
        val headers = mutableMapOf("Accept" to "application/json")
        if (body != null) headers["Content-Type"] = "application/json"
        if (authenticated) {
            // A missing or blank token fails before any network I/O, and monitored does not report
            // it because the code is UNAUTHORIZED.
            val token = tokenStore.accessToken()?.takeIf { it.isNotBlank() }
                ?: throw ApiException(ApiErrorCode.UNAUTHORIZED)
            headers["Authorization"] = "Bearer $token"
        }
        val response = transport.execute(
            ApiRequest(requestUrl(baseUrl, path, query), method, headers, body?.toString())
        )
        // Checks for cancellation again after the transport returns, so a reply that arrives late
        // is dropped instead of handled.
        coroutineContext.ensureActive()
        // response.url can differ from the requested URL, for example after a redirect; a reply
        // from another scheme, host or port is rejected even with a 2xx status.
        if (!sameOrigin(baseUrl, response.url)) {
            throw ApiException(ApiErrorCode.INVALID_RESPONSE)
        }
        when (response.statusCode) {
            in 200..299 -> return@monitored response.body
            401, 403 -> {
                // A 403 is always reported; a 401 only for unauthenticated requests.
                if (!authenticated || response.statusCode == 403) {
                    // monitored skips UNAUTHORIZED, so this capture is the only report of a 401 or
                    // 403.
                    errorReporter.capture(
                        ApiException(ApiErrorCode.HTTP_STATUS, response.statusCode),
                        "api.request",
                        AppMonitoring.apiContext(baseUrl, path, method)
                    )
                }
                throw ApiException(ApiErrorCode.UNAUTHORIZED, response.statusCode)
            }
            else -> throw ApiException(ApiErrorCode.HTTP_STATUS, response.statusCode)
        }
        }
    }

    internal suspend fun fetchPage(
        path: String,
        query: Map<String, String> = emptyMap(),
        page: Int,
        pageSize: Int,
        authenticated: Boolean = true
    ): ApiPage {
        // The offset is used below to bound how many items the server may still have left from
        // this page on.
        val offset = paginationOffset(page, pageSize)
        val paginationQuery = mapOf(
            "pagination[page]" to page.toString(),
            "pagination[perPage]" to pageSize.toString()
        )
        // User query keys with the same names are overwritten by the pagination keys, because the
        // right-hand map of + wins.
        val envelope = request(path, query = query + paginationQuery, authenticated = authenticated)
        val parsed = decode(path) {
            ApiPage(
                envelope.getJSONArray("items").objects(),
                envelope.intValue("page"),
                envelope.intValue("perPage"),
                envelope.intValue("itemsTotalCount")
            )
        }
        // For example, with offset 100 and total 150, at most 50 items are allowed. An empty list
        // is rejected while offset is still below the total.
        return monitored("api.pagination", path, "GET") {
            // Reject pagination metadata that does not match the requested page
            // or is inconsistent with the reported total.
            if (
                parsed.page != page ||
                parsed.perPage != pageSize ||
                parsed.total < 0 ||
                parsed.items.size > pageSize ||
                parsed.items.size > maxOf(0L, parsed.total.toLong() - offset) ||
                (parsed.items.isEmpty() && offset < parsed.total)
            ) {
                throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            }
            parsed
        }
    }

    /**
     * Collects items in page order, starting at page 1 and asking for 100 items per page.
     */
    internal suspend fun fetchAllPages(path: String): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        var page = 1
        while (true) {
            val response = fetchPage(path, page = page, pageSize = 100)
            result += response.items
            // The loop ends when nextPage is null. Any bad page throws and discards the items
            // gathered so far.
            page = response.nextPage ?: return result
        }
    }

    /**
     * Captures the token stored right now, so the whole operation is tied to that one session.
     */
    suspend fun <T> withCurrentSession(operation: suspend (ApiClient) -> T): T {
        coroutineContext.ensureActive()
        val credential = tokenStore.accessToken()?.takeIf { it.isNotBlank() }
            ?: throw ApiException(ApiErrorCode.UNAUTHORIZED)
        return withSession(credential, operation)
    }

    internal suspend fun <T> withSession(
        credential: String,
        operation: suspend (ApiClient) -> T
    ): T {
        // Each accessToken call re-reads the real store and throws CancellationException once its
        // token no longer equals credential. The bound client's requests therefore stop when the
        // user logs out or switches session.
        val boundStore = object : SessionTokenStore {
            override suspend fun accessToken(): String? {
                coroutineContext.ensureActive()
                if (tokenStore.accessToken() != credential) {
                    throw CancellationException("Session changed")
                }
                return credential
            }

            override suspend fun saveAccessToken(token: String?) {
                error("A bound request cannot change sessions")
            }
        }
        // Shares the transport and reporter; only the token source is different.
        val boundClient = ApiClient(baseUrl, boundStore, transport, errorReporter)
        return try {
            // Checks the session before the operation, after it succeeds, and after it fails. A
            // session change therefore turns a result or an error into a CancellationException.
            boundStore.accessToken()
            operation(boundClient).also { boundStore.accessToken() }
        } catch (error: Exception) {
            boundStore.accessToken()
            throw error
        }
    }

    /**
     * Gives a stable, lowercase hex SHA-256 of the token, so sessions can be compared without
     * keeping the raw token.
     */
    internal suspend fun sessionIdentity(): String {
        val credential = tokenStore.accessToken()?.takeIf { it.isNotBlank() }
            ?: throw ApiException(ApiErrorCode.UNAUTHORIZED)
        return sha256(credential)
    }

    fun imageUrl(value: String?): String? = try {
        value?.trim()?.takeIf { it.isNotEmpty() }?.let { rawValue ->
            val base = URI(baseUrl.trimEnd('/').plus("/"))
            base.resolve(rawValue).takeIf(::isHttpUri)?.toString()
        }
    } catch (error: Exception) {
        null
    }

    private suspend fun <T> monitored(
        operation: String,
        path: String,
        method: String,
        block: suspend () -> T
    ): T {
        // Failures are reported and rethrown unchanged; unauthorized errors
        // are not reported here.
        try {
            return block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // If the coroutine was cancelled, this throws CancellationException, so no failure is
            // reported for work that was abandoned.
            coroutineContext.ensureActive()
            if (!(error is ApiException && error.code == ApiErrorCode.UNAUTHORIZED)) {
                errorReporter.capture(
                    error, operation, AppMonitoring.apiContext(baseUrl, path, method)
                )
            }
            throw error
        }
    }
}

/**
 * Maps the three parse failure types to INVALID_RESPONSE and keeps the original as the cause.
 * NumberFormatException is included because it is an IllegalArgumentException. Other exceptions
 * pass through unchanged.
 */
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

    // Any parse failure counts as a different origin.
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
        // An invalid percent escape makes URLDecoder throw, which becomes INVALID_URL. Note that
        // '+' decodes to a space.
        path.split('/').map { URLDecoder.decode(it, "UTF-8") }
    } catch (_: Exception) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }
    // Checks the decoded segments, so %2F, %2E%2E or %5C cannot pass as ordinary text. Leading,
    // trailing or doubled slashes give empty segments and are rejected.
    if (path.isBlank() ||
        path.any { it in "?&" } ||
        pathSegments.any { segment ->
            segment.isEmpty() || segment == "." || segment == ".." ||
                '/' in segment || '\\' in segment
        }
    ) {
        throw ApiException(ApiErrorCode.INVALID_URL)
    }

    // Names and values are form-encoded. An empty map adds no '?' to the URL.
    val encodedQuery = query
        .entries
        .joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    val url = "${base.trimEnd('/')}/$path" +
        if (encodedQuery.isEmpty()) "" else "?$encodedQuery"
    // A final check that joining the path did not change the scheme, host or port.
    if (!sameOrigin(base, url)) throw ApiException(ApiErrorCode.INVALID_URL)
    return url
}

/**
 * Hashes the UTF-8 bytes and prints each byte as two hex digits, giving 64 characters.
 */
fun sha256(value: String): String =
    MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") {
        "%02x".format(it)
    }
