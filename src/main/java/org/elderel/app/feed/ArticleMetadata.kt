/*
 * Holds the author and category found for an article; either may be missing, and isEmpty means
 * both are.
 */
package org.elderel.app.feed

import org.elderel.app.data.Author
import org.elderel.app.data.NewsCategory

data class ArticleMetadata(
    val author: Author? = null,
    val category: NewsCategory? = null,
) {
    val isEmpty: Boolean
        get() = author == null && category == null
}
