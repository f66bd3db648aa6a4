/*
 * A random id makes each request distinct, even for the same article.
 */
package org.elderel.app.session

import java.util.UUID

data class ArticleRouteRequest(
    val articleId: String,
    val id: String = UUID.randomUUID().toString()
)
