/*
 * Converts between article ids and links. shareUrl builds an HTTPS link on one of two hosts,
 * chosen by feed language. parse accepts HTTPS links on the listed hosts, elderel app links, or a
 * bare id from an articlePublished payload. It returns the id only if it fits the UUID pattern;
 * any malformed or unexpected input yields null rather than an exception.
 */
package org.elderel.app.session

import java.net.URI
import java.util.UUID
import org.elderel.app.data.FeedLanguage

internal object ArticleRoute {
    private val articleHosts = setOf(
        "portal-one.example",
        "www.portal-one.example",
        "portal-two.example",
        "www.portal-two.example",
    )
    /**
     * Accepts the 8-4-4-4-12 hex layout in either case; matches requires the whole string to fit.
     */
    private val uuidPattern = Regex("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}")

    fun shareUrl(articleId: String, language: FeedLanguage): String {
        // A non-matching id throws IllegalArgumentException. UUID.fromString then renders the id
        // in lowercase.
        require(uuidPattern.matches(articleId)) { "An article URL requires a UUID" }
        // RU selects the first portal; every other language selects the second.
        val host = if (language == FeedLanguage.RU) "www.portal-one.example" else "www.portal-two.example"
        return "https://$host/articles/${UUID.fromString(articleId)}"
    }

    /**
     * Extracts a normalized article UUID from a web or app link, or, when no link is given,
     * from the id of an "articlePublished" payload.
     */
    fun parse(url: String?, type: String?, articleId: String?): String? {
        val candidate = if (url != null) {
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            // Links that carry user info are rejected.
            if (uri.userInfo != null) return null
            when (uri.scheme?.lowercase()) {
                "https" -> {
                    val host = uri.host?.lowercase()
                    // Port -1 means no port was given, and 443 is the only explicit port accepted.
                    // A path of /articles/<id>/ yields <id>; a deeper path such as
                    // /articles/<id>/x then fails the UUID check.
                    if (host !in articleHosts || uri.port !in listOf(-1, 443)) return null
                    uri.rawPath.takeIf { it.startsWith("/articles/") }?.removePrefix("/articles/")?.removeSuffix("/")
                }
                "elderel" -> {
                    if (uri.host?.lowercase() != "article" || uri.port != -1 || uri.query != null || uri.fragment != null) return null
                    uri.rawPath.removePrefix("/").removeSuffix("/")
                }
                else -> return null
            }
        } else {
            // Without a link, the payload id counts only for the articlePublished type; any other
            // type yields null.
            articleId.takeIf { type == "articlePublished" }
        }
        // Converting to a UUID and back lowercases the id, so the same article parsed from
        // different links compares equal.
        return candidate
            ?.takeIf(uuidPattern::matches)
            ?.let { runCatching { UUID.fromString(it).toString() }.getOrNull() }
    }
}
