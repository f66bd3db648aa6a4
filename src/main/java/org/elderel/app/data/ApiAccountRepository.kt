/*
 * Implements account operations against the API, with each call run inside api.withCurrentSession.
 * A language update first looks up the language's UUID without authentication, then sends a PATCH
 * to the profile with that UUID. Both profile reads and the PATCH reply are parsed by
 * accountProfile, which checks the user's languageUUID against the nested language object.
 */
package org.elderel.app.data

import org.json.JSONObject

class ApiAccountRepository(private val api: ApiClient) : AccountRepository {
    override suspend fun profile(): AccountProfile = api.withCurrentSession { it ->
        val response = it.request("panel/profile")
        it.decode("panel/profile") { accountProfile(response.getJSONObject("item")) }
    }

    override suspend fun updateLanguage(language: FeedLanguage): AccountProfile =
        api.withCurrentSession { it ->
            val languages = it.request(
                "space/languages",
                query = mapOf("filter[code]" to language.tag),
                authenticated = false,
            )
            val languageUUID = it.decode("space/languages") {
                // Takes the first item whose code exactly equals the tag; an empty or non-matching
                // list throws INVALID_RESPONSE.
                val item = languages
                    .getJSONArray("items").objects().firstOrNull {
                        it.stringValue("code") == language.tag
                    } ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
                item.uuid("uuid")
            }
            val body = JSONObject().put("user", JSONObject().put("languageUUID", languageUUID))
            val updated = it.request("panel/profile", "PATCH", body = body)
            it.decode("panel/profile", method = "PATCH") {
                accountProfile(updated.getJSONObject("item"))
            }
        }

    override suspend fun deleteAccount() {
        api.withCurrentSession { it -> it.send("panel/profile", "DELETE") }
    }

    private fun accountProfile(user: JSONObject): AccountProfile {
        user.uuid("uuid")
        val language = user.getJSONObject("language")
        // The response is rejected as invalid if the user's languageUUID differs from the nested
        // language's uuid.
        if (user.uuid("languageUUID") != language.uuid("uuid")) {
            throw ApiException(ApiErrorCode.INVALID_RESPONSE)
        }
        // A code that matches no FeedLanguage tag also throws, so callers never receive an unknown
        // language.
        return AccountProfile(
            language = FeedLanguage.entries.firstOrNull { it.tag == language.stringValue("code") }
                ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE),
            subscription = SubscriptionTier.STANDARD,
        )
    }
}
