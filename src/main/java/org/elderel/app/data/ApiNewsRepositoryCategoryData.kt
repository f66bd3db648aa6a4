/*
 * Builds the current user's category data by loading the profile, the category list and the
 * follows at the same time, then joining them. Raw categories become NewsCategory values indexed
 * by id. The user's follows are matched against that index to pick the selected categories, which
 * go into a CategoriesCatalog with the user's maximum and minimum.
 */
package org.elderel.app.data

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun ApiNewsRepository.loadCategoryDataBody(
    client: ApiClient
): ApiNewsRepository.CategoryData = coroutineScope {
    // Inside coroutineScope, a failure in any of these three loads cancels the others and is
    // rethrown from this function.
    val profile = async { loadProfileFor(client) }
    val userCategories = async { fetchCategories(client) }
    val follows = async { loadFollows(client) }
    val user = profile.await()
    val rawCategories = userCategories.await()
    val allCategories = client.decode("panel/article_categories") {
        // Drop this fixed category id, then keep one entry per id.
        rawCategories
            .filter { it.uuid("uuid") != ALL_CATEGORIES_ID }
            .distinctBy { it.uuid("uuid") }
            .map { item ->
                val defaultImageLayout = CategoryImageLayout(128f, 128f, 0f, 0f)
                val defaultCompactLayout = CategoryImageLayout(80f, 38f, -14f, -2f)
                // With the default layout the aspect ratio is 128 / 128 = 1.0.
                val imageLayout = item.layout("imageLayout", defaultImageLayout)
                NewsCategory(
                    id = item.uuid("uuid"),
                    name = item.stringValue("name"),
                    description = item.stringValue("description"),
                    imageAsset = client.imageUrl(item.nullableString("imageURL")),
                    imageAspectRatio = imageLayout.width / imageLayout.height,
                    imageLayout = imageLayout,
                    compactImageLayout = item.layout("compactImageLayout", defaultCompactLayout),
                    group = item.categoryGroup(),
                )
            }
    }
    val categoriesById = allCategories.associateBy { it.id }
    // Follows of other users, or follows whose category id is not in the catalog (including the
    // dropped fixed id), give no entry, and the result keeps the order of the follows list.
    val selectedCategories = follows.await()
        .filter { it.userId == user.id }
        .mapNotNull { categoriesById[it.categoryId] }
        .distinctBy { it.id }
    ApiNewsRepository.CategoryData(
        user,
        CategoriesCatalog(selectedCategories, allCategories, user.maximum, user.minimum),
    )
}
