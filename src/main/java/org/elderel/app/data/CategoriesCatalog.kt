package org.elderel.app.data

/**
 * A null limit means the backend sets none.
 */
data class CategoriesCatalog(
    val followedCategories: List<NewsCategory>,
    val allCategories: List<NewsCategory>,
    val maxCategoryFollows: Int?,
    val minCategoryFollows: Int?
)
