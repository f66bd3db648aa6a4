/*
 * Declares suspending news operations: catalogs and paged news filtered by language and
 * subscription tier, lookup of one article that may return null, and category edits by id (add,
 * remove, replace, move to a position). Paging defaults to page 1 with 10 items.
 */
package org.elderel.app.data

interface NewsRepository {
    suspend fun catalog(language: FeedLanguage, subscription: SubscriptionTier): NewsCatalog
    suspend fun article(id: String): Article?
    suspend fun news(
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int = 1,
        pageSize: Int = 10,
    ): NewsPage

    suspend fun categoriesCatalog(language: FeedLanguage, subscription: SubscriptionTier): CategoriesCatalog
    suspend fun addCategory(categoryId: String)
    suspend fun removeCategory(categoryId: String)
    suspend fun replaceCategory(categoryId: String, replacementId: String)
    suspend fun reorderCategory(categoryId: String, position: Int)
}
