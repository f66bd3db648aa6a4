/*
 * Orders JSON objects ascending by the integer read from their "position" field.
 */
package org.elderel.app.data

import org.json.JSONObject

class PositionComparator : Comparator<JSONObject> {
    override fun compare(left: JSONObject, right: JSONObject): Int =
        compareValues(left.intValue("position"), right.intValue("position"))
}
