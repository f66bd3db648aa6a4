/*
 * One page of JSON items; nextPage is page+1 while page ≤ (total−1)/perPage, otherwise null.
 */
package org.elderel.app.data

import org.json.JSONObject

data class ApiPage(
    val items: List<JSONObject>,
    val page: Int,
    val perPage: Int,
    val total: Int
) {
    val nextPage: Int?
        get() = if (total > 0 && page <= (total - 1) / perPage) page + 1 else null
}
