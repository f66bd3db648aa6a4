/*
 * An article's fields, with language defaulting to EN and type to note; only note-typed articles
 * count as supported.
 */
package org.elderel.app.data

import java.time.Instant

data class Article(
    val id: String,
    val authorId: String,
    val categoryId: String,
    val title: String,
    val body: String,
    val publishedAt: Instant,
    val language: FeedLanguage = FeedLanguage.EN,
    val type: String = "note"
) {
    val isSupported: Boolean get() = type == "note"
}
