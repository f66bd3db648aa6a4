/*
 * Serves news catalogs and articles from bundled JSON assets, parsing each language's files once
 * on the IO dispatcher and caching the results in concurrent maps. catalog and categoriesCatalog
 * both start from storedCatalog and swap in the followed categories, taken in order from an
 * in-memory follow store. news and matchingArticles load the article list and the catalog, hand
 * them to selectNews, and news then pages the matches with pageOf. Follow edits go to
 * MockCategoryFollows, and add and replace receive the English catalog's category ids. The
 * top-level JSON helpers reject wrong value types with ApiException INVALID_RESPONSE.
 */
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

/**
 * Builds the synthetic entry with ALL_CATEGORIES_ID; RU gets Russian text and every other language
 * gets English, with a line break in the full name but none in compactName.
 */
fun allCategoriesOption(language: FeedLanguage): NewsCategory = NewsCategory(
    id = ALL_CATEGORIES_ID,
    name = if (language == FeedLanguage.RU) "Все\nподряд" else "All\ncategories",
    description = if (language == FeedLanguage.RU) {
        "Новости всех категорий из ваших подписок в одной ленте."
    } else {
        "News from all your followed categories in one feed."
    },
    imageAsset = "images/category_all.png",
    imageAspectRatio = 0.8938053f,
    imageLayout = CategoryImageLayout(
        101f,
        113f,
        -4.333333f,
        -60f
    ),
    compactName = if (language == FeedLanguage.RU) "Все" else "All"
)

/**
 * Collects every element as a JSONObject; getJSONObject throws JSONException if an element is not
 * an object.
 */
fun JSONArray.objects(): List<JSONObject> = List(length()) { index -> getJSONObject(index) }

/**
 * Returns the value only if it is already a JSON string; numbers or booleans are not converted but
 * raise INVALID_RESPONSE, and a missing key makes get throw.
 */
fun JSONObject.stringValue(key: String): String = get(key) as? String ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)

/**
 * isNull is true both for JSON null and for an absent key, so both give null; any other value must
 * be a string.
 */
fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else stringValue(key)

// Accepts only finite whole numbers that fit into an Int.
fun JSONObject.intValue(key: String): Int {
    // Any Number type is accepted here, then checked as a Double.
    val number = get(key) as? Number ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    val value = number.toDouble()
    // Example: 3.0 returns 3, while 3.5, NaN and 3e10 throw; the round trip through toInt is what
    // catches the fractional values.
    if (!value.isFinite() || value < Int.MIN_VALUE || value > Int.MAX_VALUE || value != value.toInt().toDouble()) {
        throw ApiException(ApiErrorCode.INVALID_RESPONSE)
    }
    return value.toInt()
}

/**
 * Unlike intValue, this accepts fractional values; anything that is not a Number throws
 * INVALID_RESPONSE.
 */
fun JSONObject.numberValue(key: String): Double = (get(key) as? Number)?.toDouble()
    ?: throw ApiException(ApiErrorCode.INVALID_RESPONSE)

/**
 * Reads the four keys in order as width, height, right and bottom; if any one is missing or not a
 * number, the whole layout fails.
 */
fun JSONObject.toImageLayout(): CategoryImageLayout = CategoryImageLayout(
    numberValue("width").toFloat(),
    numberValue("height").toFloat(),
    numberValue("right").toFloat(),
    numberValue("bottom").toFloat()
)

/**
 * A null or absent group gives null; otherwise all three fields are read with the strict helpers,
 * and one bad field throws for the whole category.
 */
fun JSONObject.categoryGroup(): CategoryGroup? {
    if (isNull("group")) return null
    val group = getJSONObject("group")
    return CategoryGroup(
        id = group.uuid("uuid"),
        name = group.stringValue("name"),
        position = group.intValue("position")
    )
}

@Suppress("TooManyFunctions")
class AssetNewsRepository(
    context: Context,
) : NewsRepository {
    /**
     * Only the application context's asset manager is kept, so the context passed in is not
     * stored.
     */
    private val assets: AssetManager = context.applicationContext.assets
    /**
     * Per-language parse caches; entries are only added, never removed, so one instance keeps its
     * first parse of each asset.
     */
    private val catalogs = ConcurrentHashMap<FeedLanguage, NewsCatalog>()

    private val articles = ConcurrentHashMap<FeedLanguage, List<Article>>()

    /**
     * Follow state is held only in memory by this instance and is shared by all languages.
     */
    private val follows = MockCategoryFollows()

    override suspend fun catalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): NewsCatalog {
        val catalog = storedCatalog(language)
        val categories = categoriesCatalog(language, subscription)

        // Replaces categories with the all-categories option plus the followed categories, in
        // follow order; everything else comes from the stored catalog.
        return catalog.copy(
            categories = listOf(allCategoriesOption(language)) + categories.followedCategories,
        )
    }

    override suspend fun categoriesCatalog(
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): CategoriesCatalog {
        val catalog = storedCatalog(language)
        // Keeps the snapshot's order; ids with no matching category are dropped instead of
        // failing.
        val followed =
            follows
                .snapshot()
                .mapNotNull { categoryId ->
                    catalog.allCategories.firstOrNull { it.id == categoryId }
                }

        return CategoriesCatalog(
            followedCategories = followed,
            allCategories = catalog.allCategories,
            maxCategoryFollows = follows.maximum,
            minCategoryFollows = follows.minimum,
        )
    }

    override suspend fun news(
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
        page: Int,
        pageSize: Int,
    ): NewsPage {
        // Paging is applied to the already filtered matches, not to the whole article list.
        val matches = matchingArticles(authorId, categoryId, language, subscription)
        return pageOf(matches, page, pageSize)
    }

    /**
     * Returns all filtered articles without paging; news pages this same list.
     */
    internal suspend fun matchingArticles(
        authorId: String,
        categoryId: String,
        language: FeedLanguage,
        subscription: SubscriptionTier,
    ): List<Article> {
        val items = storedArticles(language)
        // This catalog's categories are the all-categories option followed by the followed
        // categories, while allCategories keeps every category for lookups by id.
        val catalog = catalog(language, subscription)
        return selectNews(items, catalog, authorId, categoryId, subscription)
    }

    /**
     * Searches EN first, then RU, so an id found in both returns the English article; a miss loads
     * both article assets and then raises HTTP_STATUS 404.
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
        // The id set comes from the English catalog whatever the feed language is.
        follows.replace(categoryId, replacementId, categoryIds())
    }

    override suspend fun reorderCategory(
        categoryId: String,
        position: Int,
    ) {
        // Unlike add and replace, reorder is not given the set of valid category ids.
        follows.reorder(categoryId, position)
    }

    override suspend fun addCategory(categoryId: String) {
        follows.add(categoryId, categoryIds())
    }

    /**
     * Removal, like reorder, is not given the set of valid category ids.
     */
    override suspend fun removeCategory(categoryId: String) {
        follows.remove(categoryId)
    }

    /**
     * Includes ALL_CATEGORIES_ID, because allCategories begins with the all-categories option.
     */
    private suspend fun categoryIds(): Set<String> =
        storedCatalog(FeedLanguage.EN)
            .allCategories
            .map { it.id }
            .toSet()

    private suspend fun storedCatalog(language: FeedLanguage): NewsCatalog =
        withContext(Dispatchers.IO) {
            // A cache hit returns at once; a miss parses catalog_<tag>.json, and the result's
            // allCategories puts the all-categories option ahead of the parsed list, while
            // categories holds only the parsed entries.
            catalogs[language] ?: run {
                val json = JSONObject(readAsset("catalog_${language.tag}.json"))
                // Uses plain org.json getters, so a missing key throws JSONException and numeric
                // strings may be converted, unlike the strict helpers; requiredTier must match an
                // enum name exactly or valueOf throws, and an absent compactName falls back to
                // name.
                val categories =
                    json
                        .getJSONArray("categories")
                        .objects()
                        .map { item ->
                            NewsCategory(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                description = item.getString("description"),
                                imageAsset = item.nullableString("imageAsset"),
                                imageAspectRatio = item.getDouble("imageAspectRatio").toFloat(),
                                requiredTier = SubscriptionTier.valueOf(item.getString("requiredTier")),
                                imageLayout = item.getJSONObject("imageLayout").toImageLayout(),
                                compactImageLayout = item.getJSONObject("compactImageLayout").toImageLayout(),
                                compactName = item.optString("compactName", item.getString("name")),
                                group = item.categoryGroup(),
                            )
                        }

                // Authors always get the STANDARD tier; the asset has no tier for them.
                val authors =
                    json
                        .getJSONArray("authors")
                        .objects()
                        .map { item ->
                            Author(
                                id = item.getString("id"),
                                name = item.getString("name"),
                                description = item.getString("description"),
                                imageAsset = item.nullableString("imageAsset"),
                                requiredTier = SubscriptionTier.STANDARD,
                            )
                        }

                // A concurrent loader may have cached first; its value wins.
                NewsCatalog(
                    authors = authors,
                    allCategories = listOf(allCategoriesOption(language)) + categories,
                    categories = categories,
                ).let { catalogs.putIfAbsent(language, it) ?: it }
            }
        }

    private suspend fun storedArticles(language: FeedLanguage): List<Article> =
        withContext(Dispatchers.IO) {
            // Checks for cancellation before the cache lookup and any asset read, so a cancelled
            // caller does not start a parse.
            ensureActive()
            // As with the catalog, two callers may both parse the file, but putIfAbsent keeps the
            // first list stored and returns it to both.
            articles[language] ?: run {
                // Each article gets the requested language rather than one read from JSON; type
                // defaults to note, and publishedAt must be ISO-8601 instant text or Instant.parse
                // throws.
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
     * Reads the whole asset into memory as UTF-8; use closes the stream even if reading throws.
     */
    private fun readAsset(path: String): String = assets.open(path).bufferedReader(Charsets.UTF_8).use { it.readText() }
}
