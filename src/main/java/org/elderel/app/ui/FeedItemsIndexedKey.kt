/*
 * Turns a two-argument key function into a lookup by index alone, reading each item from items.
 */
package org.elderel.app.ui

class FeedItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
