package org.elderel.app.push

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ArticlePushTest {
    private val article = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val session = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val data = mapOf(
        "type" to "articlePublished", "articleUUID" to article.uppercase(), "sessionUUID" to session.uppercase(),
        "title" to "Comet", "body" to "Seen tonight",
    )

    @Test
    fun everyFieldIsRequired() {
        assertEquals(ArticlePush(article, session, "Comet", "Seen tonight"), ArticlePush.parse(data))
        for (change in listOf(
            "type" to "articleUpdated",
            "articleUUID" to null,
            "sessionUUID" to null,
            "sessionUUID" to session.replace("-", ""),
            "title" to " ",
            "body" to null,
        )) {
            assertNull(change.toString(), ArticlePush.parse(data + change))
        }
    }
}
