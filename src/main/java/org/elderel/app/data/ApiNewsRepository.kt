/*
 * Reads news catalogs, category catalogs, news pages and single articles through an API client
 * session. It also changes the current user's category follows: replace, reorder, add and remove.
 * Each change loads the follows (and, for add and remove, the profile limits) inside one session
 * call, checks the request against them, sends a POST or DELETE, and then clears the cached
 * catalog. Follows are sorted by position and then uuid, so list indices follow server order. The
 * top-level helpers canonicalize UUIDs, read optional limits and image layouts, and turn JSON
 * items into Article values, raising INVALID_RESPONSE on malformed data.
 */
package org.elderel.app.data

import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

/** News repository backed by the panel API, with a per-session catalog cache. */
class ApiNewsRepository(private val api: ApiClient) : NewsRepository {
    /**
     * Set to null after each successful change; the volatile write makes that visible to threads
     * that read the field later.
     */
    @Volatile
    internal var cached: CachedCatalog? = null

    /**
     * Sorts by integer position, with ties broken by the canonical uuid string, so the order is
     * the same on every load; reorderCategory treats indices in this order as positions.
     */
    internal val followOrdering: Comparator<JSONObject> =
        compareBy<JSONObject> { item -> item.intValue("position") }.thenBy { item -> item.uuid("uuid") }

    override suspend fun catalog(language: FeedLanguage, subscription: SubscriptionTier): NewsCatalog =
        api.withCurrentSession { client -> loadCatalog(client, language).catalog }

    override suspend fun categoriesCatalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): CategoriesCatalog =
        api.withCurrentSession { client -> loadCategoryData(client).catalog }

    override suspend fun news(
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int,
        pageSize: Int,
    ): NewsPage = api.withCurrentSession { client ->
        loadNewsPage(client, page, pageSize, language, categoryId, subscription, authorId)
    }

    override suspend fun article(id: String): Article = api.withCurrentSession { client ->
        fetchArticle(client, id)
    }

    override suspend fun replaceCategory(categoryId: String, replacementId: String) {
        // Replacing a category with itself or with the all-categories entry is refused before any
        // network call.
        if (categoryId == replacementId || replacementId == ALL_CATEGORIES_ID) {
            invalidSelection()
        }
        api.withCurrentSession { client ->
            val follows = loadFollows(client)
            val follow = follows.firstOrNull { it.categoryId == categoryId } ?: invalidSelection()
            // A category that is already followed cannot be the replacement.
            if (follows.any { it.categoryId == replacementId }) invalidSelection()
            // canonicalUuid throws INVALID_RESPONSE if replacementId is not a 36-character UUID,
            // so nothing is sent for such ids.
            val body = JSONObject()
                .put("categoryFollowReplacement", JSONObject().put("categoryUUID", canonicalUuid(replacementId)))
            client.send("panel/category_follows/${follow.id}/replacement", "POST", body = body)
            // Cleared only after send returns; if send throws, the old cache stays in place.
            cached = null
        }
    }

    override suspend fun reorderCategory(categoryId: String, position: Int) {
        if (categoryId == ALL_CATEGORIES_ID || position < 0) invalidSelection()
        api.withCurrentSession { client ->
            val follows = loadFollows(client)
            val index = follows.indexOfFirst { it.categoryId == categoryId }
            // Position must index the sorted follow list; for example, with three follows, 0 to 2
            // are accepted and 3 is refused.
            if (index < 0 || position !in follows.indices) invalidSelection()
            // When the follow already sits at the requested position, no request is made and the
            // cache is kept.
            if (index != position) {
                val body = JSONObject().put("categoryFollowReorder", JSONObject().put("position", position))
                client.send("panel/category_follows/${follows[index].id}/reorder", "POST", body = body)
                cached = null
            }
        }
    }

    override suspend fun addCategory(categoryId: String) {
        if (categoryId == ALL_CATEGORIES_ID) invalidSelection()
        api.withCurrentSession { client ->
            val (user, follows) = userAndFollows(client)
            if (follows.any { it.categoryId == categoryId }) invalidSelection()
            val maximum = user.maximum
            // A null maximum means no limit; with a maximum of 5 and five follows already, the add
            // is refused.
            if (maximum != null && follows.size >= maximum) {
                throw CategoryMutationException(CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED)
            }
            val body = JSONObject().put("categoryUUID", canonicalUuid(categoryId))
            client.send("panel/category_follows", "POST", body = body)
            cached = null
        }
    }

    override suspend fun removeCategory(categoryId: String) {
        if (categoryId == ALL_CATEGORIES_ID) invalidSelection()
        api.withCurrentSession { client ->
            val (user, follows) = userAndFollows(client)
            val follow = follows.firstOrNull { it.categoryId == categoryId } ?: invalidSelection()
            val minimum = user.minimum
            // With a minimum of 1 and a single follow left, removal is refused because it would
            // drop below the limit.
            if (minimum != null && follows.size <= minimum) {
                throw CategoryMutationException(CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED)
            }
            client.send("panel/category_follows/${follow.id}", "DELETE")
            cached = null
        }
    }

    /**
     * The coroutineScope makes sure any child coroutines started by the delegated loader finish
     * before the result is returned.
     */
    internal suspend fun loadCatalog(client: ApiClient, language: FeedLanguage): CachedCatalog = coroutineScope {
        loadCatalog(client, language, this@ApiNewsRepository)
    }

    internal suspend fun loadCategoryData(client: ApiClient): CategoryData = loadCategoryDataBody(client)

    /**
     * Both requests run concurrently; under coroutineScope, a failure in one cancels the other and
     * the exception propagates.
     */
    private suspend fun userAndFollows(client: ApiClient): Pair<User, List<Follow>> = coroutineScope {
        val profile = async { loadUser(client) }
        val follows = async { loadFollows(client) }
        val user = profile.await()
        // Only the current user's follows count.
        user to follows.await().filter { it.userId == user.id }
    }

    internal suspend fun loadUser(client: ApiClient): User {
        val path = "panel/profile"
        val response = client.request(path)
        return client.decode(path) {
            val item = response.getJSONObject("item")
            val language = item.getJSONObject("language")
            // The profile's languageUUID must match its embedded language.
            val languageId = item.uuid("languageUUID")
            // A mismatch means the profile is inconsistent and is treated as a bad response, not a
            // user error.
            if (languageId != language.uuid("uuid")) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            val minimum = item.optionalLimit("minCategoryFollows")
            val maximum = item.optionalLimit("maxCategoryFollows")
            // Limits such as min 3 and max 2 cannot both be met, so the profile is rejected.
            if (minimum != null && maximum != null && minimum > maximum) {
                throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            }
            val canonical = item.uuid("uuid")
            val code = language.stringValue("code")
            // The language code must equal the tag of a known FeedLanguage; an unknown code fails
            // the whole profile.
            val known = FeedLanguage.entries.firstOrNull { it.tag == code }
                ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
            User(canonical, languageId, known, minimum, maximum)
        }
    }

    internal suspend fun loadFollows(client: ApiClient): List<Follow> {
        val path = "panel/category_follows"
        // All pages are collected before sorting, so the order covers the full list and not just
        // one page.
        val loaded = client.fetchAllPages(path)
        return client.decode(path) {
            loaded.sortedWith(followOrdering).map { item ->
                Follow(item.uuid("uuid"), item.uuid("userUUID"), item.uuid("categoryUUID"))
            }
        }
    }

    /**
     * Returning Nothing lets the call stand on the right of ?: and end the branch.
     */
    private fun invalidSelection(): Nothing =
        throw CategoryMutationException(CategoryMutationFailure.INVALID_SELECTION)

    internal data class CategoryData(val user: User, val catalog: CategoriesCatalog)

    internal data class CachedCatalog(
        val identity: String,
        val language: FeedLanguage,
        val user: User,
        val catalog: NewsCatalog,
    )

    /** Follow fields use server spellings: `uuid` is the follow, `categoryUUID` is its target. */
    internal data class Follow(val id: String, val userId: String, val categoryId: String)

    /** Profile id plus its `languageUUID`, resolved language and follow limits. */
    internal data class User(val id: String, val languageId: String, val language: FeedLanguage,
        val minimum: Int?, val maximum: Int?)
}

fun canonicalUuid(value: String): String {
    // The length check comes first because UUID.fromString also accepts shortened forms whose
    // groups lack leading zeros.
    if (value.length != 36) throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    val canonical = try {
        UUID.fromString(value).toString()
    } catch (e: IllegalArgumentException) {
        throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    // The round-trip string must match the input ignoring case, so uppercase input is accepted and
    // returned in lowercase form.
    return canonical.takeIf { it.equals(value, ignoreCase = true) }
        ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
}

fun JSONObject.uuid(key: String): String = canonicalUuid(stringValue(key))

internal fun JSONObject.optionalLimit(key: String): Int? {
    // In org.json, isNull is true both for a missing key and for an explicit JSON null; zero is a
    // valid limit, but negatives are rejected.
    if (isNull(key)) return null
    val value = intValue(key)
    return value.takeIf { it >= 0 } ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
}

internal fun JSONObject.layout(key: String, fallback: CategoryImageLayout): CategoryImageLayout {
    // An absent or null layout uses the fallback, and so does an unusable layout; neither raises
    // an error.
    if (isNull(key)) return fallback
    val value = getJSONObject(key).toImageLayout()
    // Only finite values with a positive size are usable.
    return value.takeIf { candidate ->
        listOf(candidate.width, candidate.height, candidate.right, candidate.bottom)
            .all { it.isFinite() } && candidate.width > 0f && candidate.height > 0f
    } ?: fallback
}

internal fun JSONObject.toArticle(language: FeedLanguage): Article? {
    // uuid and type are read before the status check, so a malformed uuid throws even for an
    // unpublished item.
    val uuid = uuid("uuid")
    val type = stringValue("type")
    if (stringValue("status") != "published") return null
    // A missing or unparseable publishedAt drops the item by returning null instead of throwing.
    val publishedAt = nullableString("publishedAt")
        ?.let {
            try {
                Instant.parse(it)
            } catch (e: DateTimeParseException) {
                null
            }
        }
        ?: return null
    // Only notes carry text; other types get empty title and body whatever the JSON holds, and a
    // note with a blank title or body is dropped.
    val title = if (type == "note") nullableString("title").orEmpty() else ""
    val body = if (type == "note") nullableString("body").orEmpty() else ""
    if (type == "note" && (title.isBlank() || body.isBlank())) return null
    return Article(
        id = uuid,
        authorId = uuid("authorUUID"),
        categoryId = uuid("categoryUUID"),
        title = title,
        body = body,
        publishedAt = publishedAt,
        language = language,
        type = type,
    )
}
