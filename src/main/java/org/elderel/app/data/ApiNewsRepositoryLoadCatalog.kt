/*
 * Builds the news catalog by fetching category data, authors and author follows concurrently, then
 * decoding them into the current user's followed authors. Authors are indexed by uuid, follows are
 * filtered to that user and to indexed authors, and the remaining uuids become Author objects.
 * Synthetic "all" options are prepended to authors and categories, and the result is stored on the
 * repository and returned.
 */
package org.elderel.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import org.json.JSONObject

internal suspend fun CoroutineScope.loadCatalog(
    bound: ApiClient,
    language: FeedLanguage,
    repository: ApiNewsRepository,
): ApiNewsRepository.CachedCatalog {
    // The three loads start together, and all three are awaited before any decoding, because
    // follows need both the user from categoryData and the author index.
    val categoryDataDeferred = async { repository.loadCategoryData(bound) }
    val authorsDeferred = async { bound.fetchAllPages("panel/authors") }
    val followsDeferred = async { bound.fetchAllPages("panel/author_follows") }

    val categoryData = categoryDataDeferred.await()
    val authorsResponse = authorsDeferred.await()
    val followsResponse = followsDeferred.await()

    val authorsByUuid = bound.decode("panel/authors") {
        authorsResponse.indexAuthorsByUuid()
    }
    val followedAuthorUuids = bound.decode("panel/author_follows") {
        followsResponse.followedAuthorUuids(repository, categoryData, authorsByUuid)
    }
    val authors = bound.decode("panel/authors") {
        followedAuthorUuids.buildAuthors(authorsByUuid, bound)
    }

    // Synthetic "all authors" entry shown before the real authors.
    val allAuthorOption = Author(
        id = ALL_AUTHORS_ID,
        name = if (language == FeedLanguage.RU) "Все авторы" else "All authors",
        description = if (language == FeedLanguage.RU) "Новости всех доступных авторов в одной ленте." else "News from all available authors in one feed.",
        imageAsset = null,
    )
    val allCategoryOption = allCategoriesOption(language)

    val cached = ApiNewsRepository.CachedCatalog(
        identity = bound.sessionIdentity(),
        language = language,
        user = categoryData.user,
        catalog = NewsCatalog(
            authors = listOf(allAuthorOption) + authors,
            categories = listOf(allCategoryOption) + categoryData.catalog.followedCategories,
            allCategories = categoryData.catalog.allCategories,
        ),
    )
    repository.cached = cached
    return cached
}

/**
 * Drops server rows that use the synthetic all-authors id and keeps the first row per uuid, so the
 * index never clashes with the prepended option.
 */
private fun List<JSONObject>.indexAuthorsByUuid(): Map<String, JSONObject> =
    filter { it.uuid("uuid") != ALL_AUTHORS_ID }
        .distinctBy { it.uuid("uuid") }
        .associateBy { it.uuid("uuid") }

/**
 * Keeps, in followOrdering order, only follows by the current user whose author is indexed, which
 * lets buildAuthors call getValue without a missing key.
 */
private fun List<JSONObject>.followedAuthorUuids(
    repository: ApiNewsRepository,
    categoryData: ApiNewsRepository.CategoryData,
    authorsByUuid: Map<String, JSONObject>,
): List<String> = sortedWith(repository.followOrdering)
    .mapNotNull { follow ->
        follow.uuid("authorUUID").takeIf {
            follow.uuid("userUUID") == categoryData.user.id && it in authorsByUuid
        }
    }

/**
 * Repeated follows collapse to the first occurrence: uuids [A, B, A] give authors [A, B].
 */
private fun List<String>.buildAuthors(
    authorsByUuid: Map<String, JSONObject>,
    client: ApiClient,
): List<Author> = map { uuid ->
    val json = authorsByUuid.getValue(uuid)
    Author(
        id = json.uuid("uuid"),
        name = json.stringValue("name"),
        description = json.stringValue("description"),
        imageAsset = client.imageUrl(json.nullableString("imageURL")),
    )
}.distinctBy { it.id }
