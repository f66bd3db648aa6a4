package org.elderel.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** News repository backed by the panel API, with a per-session catalog cache. */
class ApiNewsRepository(private val api: ApiClient) : NewsRepository {
    @Volatile
    private var cached: CachedCatalog? = null

    /**
     * Follows sort by position, with uuid breaking ties, so list indices stay stable;
     * reorderCategory treats these indices as positions.
     */
    private val followOrdering: Comparator<JSONObject> =
        compareBy<JSONObject> { item -> item.intValue("position") }.thenBy { item -> item.uuid("uuid") }

    override suspend fun catalog(language: FeedLanguage, subscription: SubscriptionTier): NewsCatalog =
        api.withCurrentSession { client -> loadCatalog(client, language).catalog }

    override suspend fun categoriesCatalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): CategoriesCatalog =
        api.withCurrentSession { client -> loadCategoryData(client).catalog }

    override suspend fun news(
        authorId: String?,
        categoryId: String?,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int,
        pageSize: Int,
    ): NewsPage = api.withCurrentSession { client ->
        val catalog = loadCatalog(client, language)
        val query = queryParameters(
            "categoryUUIDs" to categoryId,
            "authorUUIDs" to authorId,
            "languageUUIDs" to catalog.user.languageId,
            "page[offset]" to page.toString(),
            "page[limit]" to pageSize.toString(),
        )
        // When queryParameters yields null, the path has no "?" part.
        val path = "panel/news${query?.let { "?$it" } ?: ""}"
        val response = client.request(path)
        // The meta object must carry "total" or "hidden", or the response is rejected.
        val total = client.decode(path, "meta") {
            requireAny(response.getJSONObject("meta"), "total", "hidden")
            response.getJSONObject("meta").getInt("total")
        }
        val summaries = client.fetchAllPages(path)
        val identity = catalog.identity
        val feedInputs = summaries.map { item -> NewsFeedItem(catalog.catalog.item(item), item, identity) }
        val fallback = client.newsFallback(featured = false, query = query)
        val fallbackInputs = fallback.map { item -> item.feedItem(catalog, identity) }
        val items = client.decode(path, null) { client.mergeNewsRepresentations(feedInputs, fallbackInputs) }
        NewsPage(total, items.items, items.hasImagePress)
    }

    override suspend fun article(id: String): Article = api.withCurrentSession { client ->
        client.loadArticle(id)
    }

    override suspend fun replaceCategory(categoryId: String, replacementId: String) {
        // Replacing a category with itself, or with this fixed id, is rejected before any request.
        if (categoryId == replacementId || replacementId == "20000000-0000-0000-0000-000000000000") {
            invalidSelection()
        }
        api.withCurrentSession { client ->
            val follows = loadFollows(client)
            val follow = follows.firstOrNull { it.categoryId == categoryId } ?: invalidSelection()
            // A category that is already followed cannot be the replacement.
            if (follows.any { it.categoryId == replacementId }) invalidSelection()
            val body = JSONObject()
                .put("categoryFollowReplacement", JSONObject().put("categoryUUID", canonicalUuid(replacementId)))
            client.send("panel/category_follows/${follow.id}/replacement", "POST", body = body)
            // Every successful mutation drops the cache so the next read refetches the profile and
            // catalog.
            cached = null
        }
    }

    override suspend fun reorderCategory(categoryId: String, position: Int) {
        if (categoryId == "20000000-0000-0000-0000-000000000000" || position < 0) invalidSelection()
        api.withCurrentSession { client ->
            val follows = loadFollows(client)
            val index = follows.indexOfFirst { it.categoryId == categoryId }
            // The target must be an index into the current follows: with 3 follows only 0, 1 and 2
            // are accepted. An index below 0 means the category is not followed.
            if (index < 0 || position !in follows.indices) invalidSelection()
            // Moving to the current position sends nothing and keeps the cache.
            if (index != position) {
                val body = JSONObject().put("categoryFollowReorder", JSONObject().put("position", position))
                client.send("panel/category_follows/${follows[index].id}/reorder", "POST", body = body)
                cached = null
            }
        }
    }

    override suspend fun addCategory(categoryId: String) {
        if (categoryId == "20000000-0000-0000-0000-000000000000") invalidSelection()
        api.withCurrentSession { client ->
            val (user, follows) = userAndFollows(client)
            if (follows.any { it.categoryId == categoryId }) invalidSelection()
            val maximum = user.maximum
            // A null maximum means no upper limit. With a maximum of 5, a user following 5
            // categories cannot add a sixth.
            if (maximum != null && follows.size >= maximum) {
                throw CategoryMutationException(CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED)
            }
            val body = JSONObject().put("categoryUUID", canonicalUuid(categoryId))
            client.send("panel/category_follows", "POST", body = body)
            cached = null
        }
    }

    override suspend fun removeCategory(categoryId: String) {
        if (categoryId == "20000000-0000-0000-0000-000000000000") invalidSelection()
        api.withCurrentSession { client ->
            val (user, follows) = userAndFollows(client)
            val follow = follows.firstOrNull { it.categoryId == categoryId } ?: invalidSelection()
            val minimum = user.minimum
            // With a minimum of 2, a user following exactly 2 cannot remove one.
            if (minimum != null && follows.size <= minimum) {
                throw CategoryMutationException(CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED)
            }
            client.send("panel/category_follows/${follow.id}", "DELETE")
            cached = null
        }
    }

    private suspend fun loadCatalog(client: ApiClient, language: FeedLanguage): CachedCatalog = coroutineScope {
        val readCache = cached
        // A cache built under another session key is never reused; the catalog is then rebuilt and
        // replaces it.
        if (readCache != null && readCache.identity == client.session.key) return@coroutineScope readCache

        val categoryData = loadCategoryData(client)
        val user = categoryData.user
        val categories = categoryData.catalog
        val articles = client.fetchAllPages("panel/news")
        // Blank author ids are skipped, and the set makes each author a single request. The
        // requests run concurrently, and any failure cancels the rest.
        val authors = articles
            .mapNotNull { it.stringValue("userUUID").takeIf(String::isNotEmpty) }
            .toSet()
            .map { id ->
                async {
                    val response = client.request("panel/users/$id")
                    val author = response.getJSONObject("item")
                    client.decode("panel/users/$id", null) {
                        Author(id, author.stringValue("firstName"), author.stringValue("lastName"))
                    }
                }
            }
            .awaitAll()
        val catalog = NewsCatalog(language, categories, authors)
        val loaded = CachedCatalog(client.session.key, language, user, catalog)
        // The cache is written only after every load has succeeded, so a failure leaves the
        // previous cache in place.
        cached = loaded
        loaded
    }

    private suspend fun loadCategoryData(client: ApiClient): CategoryData = coroutineScope {
        val readCache = cached
        // Reuses the cached profile and categories instead of requesting them again.
        if (readCache != null && readCache.identity == client.session.key) {
            return@coroutineScope CategoryData(readCache.user, readCache.catalog.categories)
        }
        // The profile and the category list are independent reads.
        val user = async { loadUser(client) }
        val catalog = async {
            val categories = client.fetchAllPages("panel/categories")
            client.decode("panel/categories", null) {
                CategoriesCatalog(categories.map { item -> Category(item.stringValue("uuid"), item) })
            }
        }
        CategoryData(user.await(), catalog.await())
    }

    private suspend fun userAndFollows(client: ApiClient): Pair<User, List<Follow>> = coroutineScope {
        val profile = async { loadUser(client) }
        val follows = async { loadFollows(client) }
        val user = profile.await()
        // Only the current user's follows count.
        user to follows.await().filter { it.userId == user.id }
    }

    private suspend fun loadUser(client: ApiClient): User {
        val path = "panel/profile"
        val response = client.request(path)
        return client.decode(path) {
            val item = response.getJSONObject("item")
            val language = item.getJSONObject("language")
            // The profile's languageUUID must match its embedded language.
            val languageId = item.uuid("languageUUID")
            // A profile whose languageUUID differs from its embedded language's uuid is rejected
            // as malformed.
            if (languageId != language.uuid("uuid")) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            val minimum = item.optionalLimit("minCategoryFollows")
            val maximum = item.optionalLimit("maxCategoryFollows")
            // Limits where the minimum exceeds the maximum, such as 5 and 3, are rejected.
            if (minimum != null && maximum != null && minimum > maximum) {
                throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            }
            val canonical = item.uuid("uuid")
            val code = language.stringValue("code")
            // The language code must match a FeedLanguage tag exactly. Any other code fails.
            val known = FeedLanguage.entries.firstOrNull { it.tag == code }
                ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            User(canonical, languageId, known, minimum, maximum)
        }
    }

    private suspend fun loadFollows(client: ApiClient): List<Follow> {
        val path = "panel/category_follows"
        val loaded = client.fetchAllPages(path)
        return client.decode(path) {
            loaded.sortedWith(followOrdering).map { item ->
                Follow(item.uuid("uuid"), item.uuid("userUUID"), item.uuid("categoryUUID"))
            }
        }
    }

    private fun invalidSelection(): Nothing =
        throw CategoryMutationException(CategoryMutationFailure.INVALID_SELECTION)

    private data class CategoryData(val user: User, val catalog: CategoriesCatalog)

    private data class CachedCatalog(
        val identity: String,
        val language: FeedLanguage,
        val user: User,
        val catalog: NewsCatalog,
    )

    /** Follow fields use server spellings: `uuid` is the follow, `categoryUUID` is its target. */
    private data class Follow(val id: String, val userId: String, val categoryId: String)

    /** Profile id plus its `languageUUID`, resolved language and follow limits. */
    private data class User(val id: String, val languageId: String, val language: FeedLanguage,
        val minimum: Int?, val maximum: Int?)
}

private fun JSONObject.uuid(name: String): String = stringValue(name)

private fun JSONObject.optionalLimit(name: String): Int? =
    when {
        // isNull is true both for a missing key and for JSON null, so either one means no limit.
        isNull(name) -> null
        else -> intValue(name)
    }

private fun ApiClient.requireAny(value: JSONObject, vararg names: String) {
    if (names.none(value::has)) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
}
