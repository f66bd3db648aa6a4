/*
 * Attaches or detaches this device's push token on the API client's session by PATCHing
 * panel/sessions, and returns the session UUID from the response in canonical form. It throws a
 * CancellationException without sending anything when the live session identity no longer matches
 * the one the caller expected.
 */
package org.elderel.app.push

import java.util.concurrent.CancellationException

import org.json.JSONObject
import org.elderel.app.data.ApiClient
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.decodeResponse
import org.elderel.app.data.stringValue

class ApiPushRegistration(private val api: ApiClient) : PushRegistrationApi {
    override suspend fun register(expectedIdentity: String?, token: String?): String = api.withCurrentSession { client ->
        val identity = client.sessionIdentity()
        // Abort if the session was replaced before the token could be attached to it.
        if (identity != expectedIdentity) throw CancellationException("Session changed")
        val body = JSONObject()
            .put("session", JSONObject().put("devicePlatform", "android").put("deviceToken", token ?: JSONObject.NULL))
        decodeResponse {
            val response = client.request("panel/sessions", "PATCH", body = body)
            canonicalSessionId(response.getJSONObject("item").stringValue("uuid")) ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
        }
    }
}
