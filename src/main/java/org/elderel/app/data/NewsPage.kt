/*
 * One page of articles; pageOf sets nextPage to null when no articles follow.
 */
package org.elderel.app.data

data class NewsPage(
    val articles: List<Article>,
    val nextPage: Int?,
)
