/*
 * Returns the panel/author_follows records from fetchAllPages as raw JSON objects.
 */
package org.elderel.app.data

import org.json.JSONObject

internal suspend fun fetchAuthorFollows(client: ApiClient): List<JSONObject> =
    client.fetchAllPages("panel/author_follows")
