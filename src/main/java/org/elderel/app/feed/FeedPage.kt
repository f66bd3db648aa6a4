/*
 * Immutable snapshot of one loaded feed page: its filter values, articles and display options,
 * plus a derived key identifying the page.
 */
package org.elderel.app.feed

import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.SubscriptionTier

data class FeedPage(
    val authorId: String,
    val categoryId: String,
    val articles: List<Article>,
    val direction: Int = 0,
    val expandHeader: Boolean = false,
    val language: FeedLanguage = FeedLanguage.RU,
    val subscription: SubscriptionTier = SubscriptionTier.STANDARD
) {
    /**
     * Slash-joined author, category, language tag and subscription; pages differing only in
     * articles, direction or expandHeader share a key.
     */
    val key: String
        get() = "$authorId/$categoryId/${language.tag}/$subscription"
}
