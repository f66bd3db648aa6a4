package org.elderel.app.data

import kotlin.comparisons.compareValues

import org.json.JSONObject

class SpecialThenByComparator(
    private val thenBy: Comparator<JSONObject>,
) : Comparator<JSONObject> {
    /**
     * When thenBy ties, the "uuid" value decides; a missing or malformed uuid throws instead.
     */
    override fun compare(left: JSONObject, right: JSONObject): Int =
        thenBy.compare(left, right).takeIf { it != 0 }
            ?: compareValues(left.uuid("uuid"), right.uuid("uuid"))
}
