package org.elderel.app.categories

import org.elderel.app.data.CategoryGroup
import org.elderel.app.data.NewsCategory

/** A set of available categories sharing one group; [group] is null for the ungrouped ones. */
data class AvailableCategorySection(val group: CategoryGroup?, val categories: List<NewsCategory>)

/**
 * Splits the unfollowed categories into one section per group: grouped
 * categories in the order their group first appears, then the ungrouped ones
 * (if any) as a final section. Returns an empty list when there is nothing
 * unfollowed left.
 */
fun groupAvailableCategories(categories: List<NewsCategory>): List<AvailableCategorySection> {
    // groupBy keeps keys in first-appearance order, so sections follow the input order; the null
    // key collects ungrouped categories.
    val byGroup = categories.groupBy { it.group?.id }
    val named =
        byGroup
            .filterKeys { it != null }
            .values
            .map { AvailableCategorySection(group = it.first().group, categories = it) }
    val ungrouped = byGroup[null]?.let { AvailableCategorySection(group = null, categories = it) }
    return if (ungrouped != null) named + ungrouped else named
}
