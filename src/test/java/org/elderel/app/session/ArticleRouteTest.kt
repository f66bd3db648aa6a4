/*
 * Checks ArticleRoute.parse, which takes an optional link plus a push type and id and returns a
 * lowercase article UUID or null. Also checks ArticleRoute.shareUrl, which builds a portal link
 * from an id and a feed language. Web links count only over https on the two known hosts, at the
 * default port, with exactly /articles/<uuid>.
 */
package org.elderel.app.session

import org.elderel.app.data.FeedLanguage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ArticleRouteTest {
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val upper = id.uppercase()

    @Test
    fun webLinksAreAcceptedOnlyForArticlePagesOfKnownHosts() {
        for (url in listOf(
            "https://www.portal-one.example/articles/$upper",
            "https://PORTAL-TWO.example:443/articles/$id/?utm=1#share",
        )) {
            // Host and id case, the www prefix, an explicit 443, a trailing slash, a query and a
            // fragment are all tolerated.
            assertEquals(url, id, ArticleRoute.parse(url, null, null))
        }
        for (url in listOf(
            "http://portal-one.example/articles/$id",
            "https://portal-three.example/articles/$id",
            "https://portal-one.example:8443/articles/$id",
            "https://me@portal-one.example/articles/$id",
            "https://portal-one.example/articles/$id/comments",
            "https://portal-one.example/news/$id",
            "https://portal-one.example/articles/not-a-uuid",
        )) {
            // Null is expected even though the push fields alone would give an id, so a link that
            // is present decides the result.
            assertNull(url, ArticleRoute.parse(url, "articlePublished", id))
        }
    }

    @Test
    fun appLinksAndPushPayloads() {
        assertEquals(id, ArticleRoute.parse("elderel://article/$upper/", null, null))
        for (url in listOf("elderel://article/$id?x=1", "elderel://article/$id#x", "elderel://article:1/$id", "elderel://feed/$id")) {
            assertNull(url, ArticleRoute.parse(url, null, null))
        }
        // Without a link only an articlePublished payload carries the id.
        assertEquals(id, ArticleRoute.parse(null, "articlePublished", upper))
        assertNull(ArticleRoute.parse(null, "other", id))
        // A payload id that is not a UUID gives null.
        assertNull(ArticleRoute.parse(null, "articlePublished", "42"))
    }

    @Test
    fun shareUrlPicksThePortalByLanguage() {
        // RU picks portal-one and EN picks portal-two; an upper-case id comes out lowercase.
        assertEquals("https://www.portal-one.example/articles/$id", ArticleRoute.shareUrl(upper, FeedLanguage.RU))
        assertEquals("https://www.portal-two.example/articles/$id", ArticleRoute.shareUrl(id, FeedLanguage.EN))
        assertThrows(IllegalArgumentException::class.java) { ArticleRoute.shareUrl("42", FeedLanguage.EN) }
    }
}
