/*
 * Holds the authors and categories; allCategories defaults to the same categories list.
 */
package org.elderel.app.data

data class NewsCatalog(
    val authors: List<Author>,
    val categories: List<NewsCategory>,
    val allCategories: List<NewsCategory> = categories,
)
