/*
 * Builds one page of articles for the chosen language, category, author and subscription tier. A
 * catalog snapshot decides which authors and categories are eligible. The server is queried with
 * single-id filters where they apply, and the returned items are filtered again, deduplicated and
 * sorted locally.
 */
package org.elderel.app.data

internal suspend fun ApiNewsRepository.loadNewsPage(
    client: ApiClient,
    page: Int,
    pageSize: Int,
    language: FeedLanguage,
    categoryId: String,
    subscription: SubscriptionTier,
    authorId: String,
): NewsPage {
    // Validates the paging arguments; the offset itself is not needed here.
    paginationOffset(page, pageSize)
    val identity = client.sessionIdentity()
    // The cached snapshot is reused only when both the session identity and the language match;
    // otherwise the catalog is loaded again.
    val snapshot = cached?.takeIf { it.identity == identity && it.language == language }
        ?: loadCatalog(client, language)
    val eligibleAuthors = snapshot.catalog.authors
        .asSequence()
        .filter { it.id != ALL_AUTHORS_ID }
        .filter { subscription.allows(it.requiredTier) }
        .filter { authorId == ALL_AUTHORS_ID || it.id == authorId }
        .map { it.id }
        .toSet()
    val eligibleCategories = if (categoryId == ALL_CATEGORIES_ID) {
        snapshot.catalog.categories
    } else {
        // A specific category id is looked up in allCategories rather than categories.
        snapshot.catalog.allCategories
    }.asSequence()
        .filter { it.id != ALL_CATEGORIES_ID }
        .filter { subscription.allows(it.requiredTier) }
        .filter { categoryId == ALL_CATEGORIES_ID || it.id == categoryId }
        .map { it.id }
        .toSet()
    // If no author or no category is eligible, nothing can match, so the server is not called.
    if (eligibleAuthors.isEmpty() || eligibleCategories.isEmpty()) return NewsPage(emptyList(), null)
    // The server can only filter on a single author or category; wider selections are filtered below.
    val filters = buildMap {
        put("filter[languageUUID]", snapshot.user.languageId)
        // For example, with ALL_AUTHORS_ID and three allowed authors the set has three ids, so no
        // author filter is sent.
        if (eligibleAuthors.size == 1) put("filter[authorUUID]", eligibleAuthors.first())
        if (eligibleCategories.size == 1) put("filter[categoryUUID]", eligibleCategories.first())
    }
    val source = client.fetchPage("panel/articles", filters, page, pageSize)
    val visible = client.decode("panel/articles") {
        source.items.mapNotNull { item ->
            item.takeIf {
                // Items outside the eligible sets or the user's language become null and are
                // dropped, so a page can hold fewer than pageSize articles.
                it.uuid("authorUUID") in eligibleAuthors &&
                    it.uuid("categoryUUID") in eligibleCategories &&
                    it.uuid("languageUUID") == snapshot.user.languageId
            }?.toArticle(snapshot.user.language)
        }
            .distinctBy { it.id }
            .sortedWith(compareByDescending<Article> { it.publishedAt }.thenByDescending { it.id })
    }
    // nextPage comes from the server response, not from the filtered list.
    return NewsPage(visible, source.nextPage)
}
