package org.elderel.app.ui

class FeedItemsIndexedType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Feed items share a single, unspecified content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index even though its value is discarded.
        items[index]
        return null
    }
}
