/*
 * Holds how a news category is described, which subscription tier unlocks it, and where its image
 * sits.
 */
package org.elderel.app.data

/**
 * By default the regular image is 128 by 128 at zero offset, and compactName repeats name.
 */
data class NewsCategory(
    val id: String,
    val name: String,
    val description: String,
    val imageAsset: String?,
    val imageAspectRatio: Float = 1f,
    val requiredTier: SubscriptionTier = SubscriptionTier.STANDARD,
    val imageLayout: CategoryImageLayout = CategoryImageLayout(128f, 128f, 0f, 0f),
    val compactImageLayout: CategoryImageLayout = CategoryImageLayout(80f, 38f, -14f, -2f),
    val compactName: String = name,
    val group: CategoryGroup? = null,
)
