/*
 * Selects and pages news in memory. selectNews keeps articles whose author and category are both
 * allowed by the subscription and orders them newest first. pageOf then cuts that list into
 * 1-based pages, with bounds checked by paginationOffset.
 */
package org.elderel.app.data

internal fun selectNews(
    articles: List<Article>,
    catalog: NewsCatalog,
    authorId: String,
    categoryId: String,
    subscription: SubscriptionTier,
): List<Article> {
    // The wildcard id draws only from catalog.categories, while a specific id is matched in
    // allCategories. The wildcard entry itself never counts as a real category.
    val categoryIds = (if (categoryId == ALL_CATEGORIES_ID) catalog.categories else catalog.allCategories)
        .asSequence()
        .filter { it.id != ALL_CATEGORIES_ID && subscription.allows(it.requiredTier) }
        .filter { categoryId == ALL_CATEGORIES_ID || it.id == categoryId }
        .map { it.id }
        .toSet()
    // Authors go through the same tier and wildcard filtering as categories.
    val authorIds = catalog.authors
        .asSequence()
        .filter { it.id != ALL_AUTHORS_ID && subscription.allows(it.requiredTier) }
        .filter { authorId == ALL_AUTHORS_ID || it.id == authorId }
        .map { it.id }
        .toSet()
    val newestFirst = compareByDescending<Article> { it.publishedAt }
    // Newest first; articles published at the same time are ordered by descending id.
    return articles.asSequence()
        .filter { it.authorId in authorIds && it.categoryId in categoryIds }
        .sortedWith(newestFirst.thenByDescending { it.id })
        .toList()
}

internal fun paginationOffset(page: Int, pageSize: Int): Int {
    val offset = (page - 1).toLong() * pageSize
    // The offset is computed as a Long so that an overflowing value is rejected rather than
    // wrapped. For example, page 30,000,000 at size 100 gives about 3e9 and throws.
    if (page < 1 || pageSize !in 1..100 || offset !in 0..Int.MAX_VALUE.toLong()) {
        throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    return offset.toInt()
}

internal fun pageOf(articles: List<Article>, page: Int, pageSize: Int): NewsPage {
    val start = paginationOffset(page, pageSize)
    if (start >= articles.size) return NewsPage(emptyList(), null)
    val end = start + minOf(pageSize, articles.size - start)
    // Example: 25 articles, page 3, size 10 gives start 20 and end 25, so nextPage is null.
    return NewsPage(articles.subList(start, end).toList(), (page + 1).takeIf { end < articles.size })
}
