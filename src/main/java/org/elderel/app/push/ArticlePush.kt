/*
 * Builds an article push from a raw message payload, yielding null unless the article route,
 * canonical session UUID, and non-blank title and body are all present.
 */
package org.elderel.app.push

import org.elderel.app.session.ArticleRoute

data class ArticlePush(
    val articleId: String,
    val sessionId: String,
    val title: String,
    val body: String
) {
    companion object {
        fun parse(data: Map<String, String?>): ArticlePush? {
            val articleId = ArticleRoute.parse(null, data["type"], data["articleUUID"]) ?: return null
            val sessionId = canonicalSessionId(data["sessionUUID"]) ?: return null
            // Blank counts as missing; non-blank values are kept untrimmed.
            val title = data["title"]?.takeIf { it.isNotBlank() } ?: return null
            val body = data["body"]?.takeIf { it.isNotBlank() } ?: return null
            return ArticlePush(articleId, sessionId, title, body)
        }
    }
}
