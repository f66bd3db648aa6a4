/*
 * An author's id, name, description, optional image asset and required tier, which defaults to
 * STANDARD.
 */
package org.elderel.app.data

data class Author(
    val id: String,
    val name: String,
    val description: String,
    val imageAsset: String?,
    val requiredTier: SubscriptionTier = SubscriptionTier.STANDARD
)
