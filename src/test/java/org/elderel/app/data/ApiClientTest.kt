/*
 * Tests ApiClient against an in-memory transport: each client() call builds a client whose
 * transport records the request and answers with a fixed status, a body computed from the request
 * and a chosen response URL. The token store and the error reporter are fakes backed by the test's
 * own fields, so a test can change the token between calls and afterwards read which failures were
 * reported. failure() runs a call and hands back the ApiException it threw, for assertions on its
 * code and status.
 */
package org.elderel.app.data

import kotlinx.coroutines.runBlocking
import org.elderel.app.monitoring.ErrorReporter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ApiClientTest {
    private val base = "https://api.example.test/api/v1"
    private val requests = mutableListOf<ApiRequest>()
    private val reports = mutableListOf<Pair<Throwable, String>>()
    /**
     * Read by the fake store on each call; a test may overwrite it, as the blank-token case does.
     */
    private var token: String? = "secret"

    private val tokens = object : SessionTokenStore {
        override suspend fun accessToken(): String? = token
        override suspend fun saveAccessToken(token: String?) { this@ApiClientTest.token = token }
    }
    private val reporter = object : ErrorReporter {
        override fun capture(error: Throwable, operation: String, context: Map<String, Any>) {
            reports += error to operation
        }
    }

    /**
     * Builds a new client on each call, but requests and reports keep accumulating across all the
     * clients of one test; url overrides the URL the response claims to come from, and otherwise
     * the request URL is echoed.
     */
    private fun client(status: Int = 200, url: String? = null, body: (ApiRequest) -> String = { "{}" }) =
        ApiClient(base, tokens, { request ->
            requests += request
            ApiResponse(status, body(request), url ?: request.url)
        }, reporter)

    /**
     * Any other outcome, a success or a different exception, fails the test with an
     * AssertionError.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiException
            ?: throw AssertionError("expected ApiException")

    @Test
    fun statusMapping() {
        assertEquals("ok", runBlocking { client(body = { "ok" }).send("panel/profile") })

        val expired = failure { client(401).send("panel/profile") }
        assertEquals(ApiErrorCode.UNAUTHORIZED to 401, expired.code to expired.statusCode)
        // A 401 on an authenticated call is an expired session, not a reportable failure.
        assertTrue(reports.isEmpty())

        // The same 401 on an unauthenticated call is reported, and it is the first entry in the
        // report list checked below.
        failure { client(401).send("space/languages", authenticated = false) }
        val forbidden = failure { client(403).send("panel/profile") }
        assertEquals(ApiErrorCode.UNAUTHORIZED to 403, forbidden.code to forbidden.statusCode)
        val server = failure { client(503).send("panel/profile") }
        assertEquals(ApiErrorCode.HTTP_STATUS to 503, server.code to server.statusCode)
        // Three reports: the 401 from the unauthenticated call, then 403 and 503; the
        // authenticated 401 is absent.
        assertEquals(listOf(401, 403, 503), reports.map { (it.first as ApiException).statusCode })
    }

    @Test
    fun tokenIsSentAsBearerAndAMissingOneSendsNothing() {
        // PATCH with a JSON object body: the client adds the JSON content type and sends the
        // object serialised.
        runBlocking { client().request("panel/profile", "PATCH", body = org.json.JSONObject().put("a", 1)) }
        val sent = requests.single()
        assertEquals("Bearer secret", sent.headers["Authorization"])
        assertEquals("application/json", sent.headers["Content-Type"])
        assertEquals("{\"a\":1}", sent.body)

        runBlocking { client().send("space/languages", authenticated = false) }
        assertNull(requests.last().headers["Authorization"])

        // A blank token counts as none: the call fails as UNAUTHORIZED and the request count stays
        // at 2, so nothing was sent.
        token = " "
        assertEquals(ApiErrorCode.UNAUTHORIZED, failure { client().send("panel/profile") }.code)
        assertEquals(2, requests.size)
    }

    @Test
    fun responseChecks() {
        // A response served from another origin is rejected even with a 2xx status.
        assertEquals(
            ApiErrorCode.INVALID_RESPONSE,
            failure { client(url = "https://evil.example.test/api/v1/panel/profile").send("panel/profile") }.code,
        )
        // The default port of the scheme counts as the same origin.
        runBlocking { client(url = "https://api.example.test:443/api/v1/x").send("panel/profile") }
        // request() needs a JSON object.
        assertEquals(ApiErrorCode.INVALID_RESPONSE, failure { client(body = { "[1]" }).request("panel/profile") }.code)
        // Paths that could leave the base are refused before anything is sent.
        val sentBefore = requests.size
        // Parent segments, empty segments, a query string and percent-encoded dots each give
        // INVALID_URL; the path serves as the assertion message.
        for (path in listOf("../admin", "panel//profile", "panel/profile?x=1", "panel/%2E%2E")) {
            assertEquals(path, ApiErrorCode.INVALID_URL, failure { client().send(path) }.code)
        }
        assertEquals(sentBefore, requests.size)
    }

    /**
     * Item uuids have the form page-index, so items from different pages never collide; total
     * becomes itemsTotalCount.
     */
    private fun page(page: Int, perPage: Int, total: Int, items: Int) =
        """{"items":[${List(items) { "{\"uuid\":\"$page-$it\"}" }.joinToString(",")}],
            "page":$page,"perPage":$perPage,"itemsTotalCount":$total}"""

    @Test
    fun paginationChecks() {
        val valid = runBlocking { client(body = { page(2, 10, 25, 10) }).fetchPage("space/authors", mapOf("filter[x]" to "y"), 2, 10) }
        // Page 2 of size 10 covers items 11..20 of 25, so 5 remain and the next page is 3.
        assertEquals(3, valid.nextPage)
        // Extra parameters come first, then pagination[page] and pagination[perPage], all with
        // their brackets percent-encoded.
        assertTrue(requests.last().url.endsWith("/space/authors?filter%5Bx%5D=y&pagination%5Bpage%5D=2&pagination%5BperPage%5D=10"))
        // Page 3 brings items 21..25, which reaches the total of 25, so there is no next page.
        assertNull(runBlocking { client(body = { page(3, 10, 25, 5) }).fetchPage("x", page = 3, pageSize = 10) }.nextPage)

        // Each body answers a request for page 2 of size 10; with a total of 15, only 5 items
        // remain after the first 10, so 6 is too many, and with a total of 25, an empty page 2
        // leaves 15 items unaccounted for.
        val invalid = listOf(
            page(1, 10, 25, 10) to "another page",
            page(2, 20, 25, 5) to "another page size",
            page(2, 10, -1, 0) to "negative total",
            page(2, 10, 15, 6) to "more items than remain",
            page(2, 10, 25, 0) to "empty page before the end",
        )
        for ((body, case) in invalid) {
            val error = failure { client(body = { body }).fetchPage("x", page = 2, pageSize = 10) }
            assertEquals(case, ApiErrorCode.INVALID_RESPONSE, error.code)
        }
        // A request for page 0 also ends in INVALID_RESPONSE.
        assertEquals(ApiErrorCode.INVALID_RESPONSE, failure { client().fetchPage("x", page = 0, pageSize = 10) }.code)

        requests.clear()
        // The stub reads the requested page number from the URL and serves 100 of the 150 items on
        // page 1 and the last 50 on page 2.
        val all = runBlocking {
            client(body = { request ->
                val number = Regex("page%5D=(\\d+)").find(request.url)!!.groupValues[1].toInt()
                page(number, 100, 150, if (number == 1) 100 else 50)
            }).fetchAllPages("panel/authors")
        }
        assertEquals(150, all.size)
        // Exactly two requests: once all 150 items have arrived, the client asks for no third
        // page.
        assertEquals(2, requests.size)
    }
}
