/*
 * Holds the category screen's state and derives the unfollowed categories, their grouped sections
 * and follow-limit flags, all recomputed on every read.
 */
package org.elderel.app.categories

import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.SubscriptionTier

data class CategoriesUiState(
    val language: FeedLanguage = FeedLanguage.EN,
    val subscription: SubscriptionTier = SubscriptionTier.STANDARD,
    val followedCategories: List<NewsCategory> = emptyList(),
    val allCategories: List<NewsCategory> = emptyList(),
    val maxCategoryFollows: Int? = null,
    val minCategoryFollows: Int? = null,
    val isLoaded: Boolean = false,
    val isLoading: Boolean = false,
    val mutation: CategoriesMutation? = null,
    val replacement: CategoryReplacement? = null,
    val error: CategoriesError? = null,
) {
    val isSaving: Boolean get() = mutation != null
    val availableCategories: List<NewsCategory>
        get() {
            // Matching is by id, collected into a set for constant-time lookups.
            val followedIds = followedCategories.map { it.id }.toSet()
            return allCategories.filter { it.id !in followedIds }
        }
    val availableSections: List<AvailableCategorySection>
        get() = groupAvailableCategories(availableCategories)
    /**
     * Null maximum means no limit; max 5 with 5 followed gives true.
     */
    val hasReachedFollowLimit: Boolean get() = maxCategoryFollows?.let { followedCategories.size >= it } ?: false
    /**
     * Uses <=, so min 1 with one followed is already true; null gives false.
     */
    val hasReachedMinimumFollows: Boolean get() = minCategoryFollows?.let { followedCategories.size <= it } ?: false
    /**
     * False until loaded, even with no maximum.
     */
    val hasFreeSlot: Boolean get() = isLoaded && !hasReachedFollowLimit

    fun isLocked(category: NewsCategory): Boolean = !subscription.allows(category.requiredTier)
}
