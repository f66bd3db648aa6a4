/*
 * Abstraction over system notifications for published articles, per feed language.
 */
package org.elderel.app.push

import org.elderel.app.data.FeedLanguage

interface ArticleNotifications {
    fun isAllowed(): Boolean
    fun ensureChannel(language: FeedLanguage)
    fun show(push: ArticlePush, language: FeedLanguage)
    fun clear()
}
