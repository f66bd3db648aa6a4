/*
 * Runs ApiClient over real HTTP against the stub server that AppDriver.startServer starts after
 * Host.prepare, and checks how HTTP statuses, non-JSON bodies and redirects map to ApiException
 * codes. Clients and sign-in each get an EncryptedSessionTokenStore built for the same base URL,
 * so the token saved at sign-in is the one later authenticated requests send.
 */
package org.elderel.app.data

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.elderel.app.AppDriver
import org.elderel.stubs.host.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** ApiClient with its real transport and token store against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class ApiClientStubTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun client(base: String) = ApiClient(base, EncryptedSessionTokenStore(app, base))

    /**
     * Passes only if the block throws an ApiException; success or any other exception becomes an
     * AssertionError.
     */
    private fun failure(block: suspend () -> Unit): ApiException =
        runCatching { runBlocking { block() } }.exceptionOrNull() as? ApiException
            ?: throw AssertionError("expected ApiException")

    private fun signIn(base: String) = runBlocking {
        // The id token has three dot-separated parts: base64url without padding of an empty
        // header, then of the issuer and subject claims, then the literal x.
        val part = { json: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray()) }
        val idToken = part("{}") + "." + part("""{"iss":"elderel-google-stand-in","sub":"api-client-test"}""") + ".x"
        LiveAuthenticationRepository(client(base), EncryptedSessionTokenStore(app, base)).signIn(AuthProvider.GOOGLE, idToken)
    }

    @Test
    fun statusesFromTheStandIn() {
        Host.prepare()
        AppDriver.startServer().use { server ->
            val api = client(server.baseUrl())
            signIn(server.baseUrl())
            // PATCH goes through over http.
            val ru = JSONObject().put("user", JSONObject().put("languageUUID", "6e000000-0000-4000-8000-000000000002"))
            // A language id the stub server knows switches the profile to ru.
            val profile = runBlocking { api.request("panel/profile", "PATCH", body = ru) }
            assertEquals("ru", profile.getJSONObject("item").getJSONObject("language").getString("code"))

            val unknown = JSONObject().put("user", JSONObject().put("languageUUID", "6e000000-0000-4000-8000-000000000009"))
            // An id it does not know comes back as HTTP_STATUS, with the status code kept.
            val rejected = failure { api.request("panel/profile", "PATCH", body = unknown) }
            assertEquals(ApiErrorCode.HTTP_STATUS to 422, rejected.code to rejected.statusCode)
            val missing = failure { api.request("panel/articles/e9000000-0000-4000-8000-000000000001") }
            assertEquals(ApiErrorCode.HTTP_STATUS to 404, missing.code to missing.statusCode)

            // Ending the session makes the next authenticated call fail as UNAUTHORIZED with 401.
            runBlocking { api.send("panel/sessions", "DELETE") }
            val ended = failure { api.request("panel/profile") }
            assertEquals(ApiErrorCode.UNAUTHORIZED to 401, ended.code to ended.statusCode)
        }
    }

    @Test
    fun responsesThatAreNotTheApisAreRefused() {
        Host.prepare()
        AppDriver.startServer().use { server ->
            // An image the stand-in serves as PNG is no JSON.
            val root = server.baseUrl().removeSuffix("/api/v1")
            // Dropping /api/v1 from the base reaches the server's static files.
            assertEquals(ApiErrorCode.INVALID_RESPONSE, failure { client(root).request("images/category-politics.png", authenticated = false) }.code)

            // A server that forbids, or redirects to the stand-in under another host name.
            val other = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            other.createContext("/") { exchange ->
                if (exchange.requestURI.path.endsWith("forbidden")) {
                    exchange.sendResponseHeaders(403, -1)
                } else {
                    // The redirect names localhost, while the client uses the numeric loopback
                    // address.
                    exchange.responseHeaders.set("Location", "http://localhost:${server.port()}${exchange.requestURI}")
                    exchange.sendResponseHeaders(302, -1)
                }
                exchange.close()
            }
            other.start()
            try {
                val api = client("http://${other.address.address.hostAddress}:${other.address.port}/api/v1")
                val forbidden = failure { api.request("forbidden", authenticated = false) }
                // A 403 maps to UNAUTHORIZED as well, keeping its own status.
                assertEquals(ApiErrorCode.UNAUTHORIZED to 403, forbidden.code to forbidden.statusCode)
                assertEquals(ApiErrorCode.INVALID_RESPONSE, failure { api.request("space/languages", authenticated = false) }.code)
                // The redirected GET did reach the stub server, yet the client still refused its
                // answer.
                assertEquals("GET /api/v1/space/languages", server.requests().last())
            } finally {
                // Stopped in finally so that a failed assertion does not leave the port bound.
                other.stop(0)
            }
        }
    }
}
