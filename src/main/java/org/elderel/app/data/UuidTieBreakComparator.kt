package org.elderel.app.data

import org.json.JSONObject

class UuidTieBreakComparator(
    private val primary: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    /**
     * When primary ties, the "uuid" value decides; a missing or malformed uuid throws instead.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        primary.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.uuid("uuid"), right.uuid("uuid"))
}
