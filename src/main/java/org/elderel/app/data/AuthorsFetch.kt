/*
 * Returns the panel/authors records from fetchAllPages as raw JSON objects.
 */
package org.elderel.app.data

import org.json.JSONObject

internal suspend fun fetchAuthors(client: ApiClient): List<JSONObject> =
    client.fetchAllPages("panel/authors")
