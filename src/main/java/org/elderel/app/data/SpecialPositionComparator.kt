package org.elderel.app.data

import kotlin.comparisons.compareValues

import org.json.JSONObject

/**
 * Orders by ascending integer "position"; equal positions return 0, so ties need another
 * comparator.
 */
class SpecialPositionComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(left.intValue("position"), right.intValue("position"))
}
