/*
 * Loads one article by canonical id, resolves its language UUID against the unauthenticated
 * space/languages list to a FeedLanguage by tag, and builds the Article; a missing item, a failed
 * lookup or a failed conversion throws ApiException with INVALID_RESPONSE.
 */
package org.elderel.app.data

internal suspend fun fetchArticle(client: ApiClient, id: String): Article {
    val canonicalId = canonicalUuid(id)
    val path = "panel/articles/$canonicalId"
    val response = client.request(path)
    val item = client.decode(path) {
        // An item whose uuid differs from the requested canonical id is rejected, not returned.
        response.getJSONObject("item").takeIf { it.uuid("uuid") == canonicalId }
            ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    val languages = client.request("space/languages", authenticated = false)
    val languageUUID = client.decode(path) { item.uuid("languageUUID") }
    val language = client.decode("space/languages") {
        // An unlisted language UUID and a code that matches no FeedLanguage tag both end in the
        // same exception.
        languages.getJSONArray("items").objects()
            .firstOrNull { it.uuid("uuid") == languageUUID }
            ?.stringValue("code")
            ?.let { code -> FeedLanguage.entries.firstOrNull { it.tag == code } }
            ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    return client.decode(path) { item.toArticle(language) ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE) }
}
