/*
 * Turns a list index into a row key by passing the index and its item to key.
 */
package org.elderel.app.ui

private class CategoryRowKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        // A non-Number argument throws ClassCastException.
        return invoke((p1 as Number).toInt())
    }

    operator fun invoke(it: Int): Any {
        val category = items[it]
        return key(it, category)
    }
}
