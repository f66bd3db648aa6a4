package org.elderel.app.data

import android.content.Context
import android.content.res.AssetManager
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

@Suppress("TooManyFunctions")
class AssetNewsRepository(
    context: Context,
) : NewsRepository {
    /**
     * Only the application context's assets are kept, so a passed Activity is not retained.
     */
    private val assets: AssetManager = context.applicationContext.assets
    private val catalogs = ConcurrentHashMap<FeedLanguage, NewsCatalog>()

    private val articles = ConcurrentHashMap<FeedLanguage, List<Article>>()

    private val follows = MockCategoryFollows()

    override suspend fun catalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): NewsCatalog {
        val catalog = storedCatalog(language)
        val categories = categoriesCatalog(language, subscription)

        // Replaces allCategories with the all-categories option plus the followed categories, in
        // follow order; everything else comes from the stored catalog.
        return catalog.copy(
            allCategories = listOf(allCategoriesOption(language)) + categories.followedCategories,
        )
    }

    override suspend fun categoriesCatalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): CategoriesCatalog {
        val catalog = storedCatalog(language)
        val followed =
            follows
                .snapshot()
                .mapNotNull { categoryId ->
                    catalog.allCategories.firstOrNull { it.id == categoryId }
                }

        return CategoriesCatalog(
            followedCategories = followed,
            allCategories = catalog.allCategories,
            maxCategories = follows.maximum,
            minCategories = follows.minimum,
        )
    }

    override suspend fun news(
        authorId: String?,
        categoryId: String?,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int,
        pageSize: Int,
    ): NewsPage {
        val matches = matchingArticles(authorId, categoryId, language, subscription)
        return pageOf(matches, page, pageSize)
    }

    internal suspend fun matchingArticles(
        authorId: String?,
        categoryId: String?,
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): List<Article> {
        val items = storedArticles(language)
        // This catalog lists only the all-categories option followed by the followed categories,
        // not every category, so selectNews sees the followed set as allCategories.
        val catalog = catalog(language, subscription)
        return selectNews(items, catalog, authorId, categoryId, subscription)
    }

    /**
     * Searches EN before RU, so an id present in both resolves to the EN article; an id in neither
     * yields an HTTP 404 ApiException.
     */
    override suspend fun article(id: String): Article =
        listOf(FeedLanguage.EN, FeedLanguage.RU)
            .firstNotNullOfOrNull { language ->
                storedArticles(language).firstOrNull { it.id == id }
            } ?: throw ApiException(ApiErrorCode.HTTP_STATUS, 404)

    override suspend fun replaceCategory(
        categoryId: String,
        replacementId: String,
    ) {
        follows.replace(categoryId, replacementId, categoryIds())
    }

    override suspend fun reorderCategory(
        categoryId: String,
        position: Int,
    ) {
        follows.reorder(categoryId, position)
    }

    override suspend fun addCategory(categoryId: String) {
        follows.add(categoryId, categoryIds())
    }

    override suspend fun removeCategory(categoryId: String) {
        follows.remove(categoryId)
    }

    /**
     * Follow changes are checked against the EN catalog's ids whatever the feed language, and that
     * set includes the all-categories option's id.
     */
    private suspend fun categoryIds(): Set<String> =
        storedCatalog(FeedLanguage.EN)
            .allCategories
            .map { it.id }
            .toSet()

    private suspend fun storedCatalog(language: FeedLanguage): NewsCatalog =
        withContext(Dispatchers.IO) {
            catalogs[language] ?: run {
                val json = JSONObject(readAsset("catalog_${language.tag}.json"))
                val categories =
                    json
                        .getJSONArray("categories")
                        .objects()
                        .map { item ->
                            NewsCategory(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                description = item.getString("description"),
                                image = nullableString(item, "imageAsset"),
                                aspectRatio = item.getDouble("imageAspectRatio").toFloat(),
                                requiredTier = SubscriptionTier.valueOf(item.getString("requiredTier")),
                                imageLayout = item.getJSONObject("imageLayout").toImageLayout(),
                                compactImageLayout = item.getJSONObject("compactImageLayout").toImageLayout(),
                                compactName = item.optString("compactName", item.getString("name")),
                                group = categoryGroup(item),
                            )
                        }

                val authors =
                    json
                        .getJSONArray("authors")
                        .objects()
                        .map { item ->
                            Author(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                description = item.getString("description"),
                                image = nullableString(item, "imageAsset"),
                                requiredTier = SubscriptionTier.STANDARD,
                            )
                        }

                // A concurrent loader may have cached first; its value wins.
                NewsCatalog(
                    authors = authors,
                    allCategories = listOf(allCategoriesOption(language)) + categories,
                    followedCategories = categories,
                ).let { catalogs.putIfAbsent(language, it) ?: it }
            }
        }

    private suspend fun storedArticles(language: FeedLanguage): List<Article> =
        withContext(Dispatchers.IO) {
            // Checks for cancellation before a possibly blocking asset read, and also runs on
            // cache hits.
            ensureActive()
            articles[language] ?: run {
                JSONArray(readAsset("articles_${language.tag}.json"))
                    .objects()
                    .map { item ->
                        Article(
                            id = item.getString("id"),
                            authorId = item.getString("authorId"),
                            categoryId = item.getString("categoryId"),
                            title = item.getString("title"),
                            body = item.getString("body"),
                            publishedAt = Instant.parse(item.getString("publishedAt")),
                            language = language,
                            type = item.optString("type", "note"),
                        )
                    }.let { articles.putIfAbsent(language, it) ?: it }
            }
        }

    /**
     * Decodes as UTF-8 and closes the stream; a missing asset throws from open.
     */
    private fun readAsset(path: String): String = assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
