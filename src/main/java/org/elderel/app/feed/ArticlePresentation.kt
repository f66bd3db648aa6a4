/*
 * Looks up an article's author and category in the catalog and formats its publication time for
 * the feed, as a relative day with a time or as a full date in the feed language.
 */
package org.elderel.app.feed

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.elderel.app.data.ALL_AUTHORS_ID
import org.elderel.app.data.Article
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCatalog

fun articleMetadata(article: Article, catalog: NewsCatalog): ArticleMetadata = ArticleMetadata(
    author = catalog.authors.firstOrNull {
        // The all-authors entry is never chosen, even when authorId matches it.
        it.id == article.authorId && it.id != ALL_AUTHORS_ID
    },
    category = catalog.allCategories.firstOrNull { it.id == article.categoryId },
)

fun articleDate(
    date: Instant,
    language: FeedLanguage,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): String {
    val publication = date.atZone(zone)
    val today = now.atZone(zone).toLocalDate()
    // Days are compared in the given zone, so a post at 23:30 local time on the previous day shows
    // "Yesterday, 23:30".
    val day = when (publication.toLocalDate()) {
        today -> if (language == FeedLanguage.RU) "Сегодня" else "Today"
        today.minusDays(1) -> if (language == FeedLanguage.RU) "Вчера" else "Yesterday"
        else -> null
    }
    val locale = Locale.forLanguageTag(language.tag)

    return if (day != null) {
        "$day, ${publication.format(DateTimeFormatter.ofPattern("HH:mm", locale))}"
    } else {
        // Future and older dates use day.month.year for RU and abbreviated month, day, year
        // otherwise, both followed by the time.
        publication.format(
            DateTimeFormatter.ofPattern(
                if (language == FeedLanguage.RU) "dd.MM.yyyy, HH:mm" else "MMM d, yyyy, HH:mm",
                locale,
            ),
        )
    }
}
