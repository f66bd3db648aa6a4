package org.elderel.app.data

/**
 * Tiers in ascending order: a tier allows content that requires it or any lower tier.
 */
enum class SubscriptionTier {
    STANDARD,
    PRO,
    MAX;

    fun allows(required: SubscriptionTier): Boolean = ordinal >= required.ordinal
}
