/*
 * Fetches every page of article categories as raw JSON objects.
 */
package org.elderel.app.data

import org.json.JSONObject

internal suspend fun fetchCategories(client: ApiClient): List<JSONObject> = client.fetchAllPages("panel/article_categories")
