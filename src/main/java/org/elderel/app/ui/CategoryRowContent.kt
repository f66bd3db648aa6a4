package org.elderel.app.ui

private class CategoryRowContent(
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        return invoke((p1 as Number).toInt())
    }

    operator fun invoke(it: Int): Any {
        // The item is still read, so an invalid index fails here.
        items[it]
        // Returns the same value for every valid index.
        return "category-row"
    }
}
