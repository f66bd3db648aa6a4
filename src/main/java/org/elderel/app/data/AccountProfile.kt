/*
 * Holds an account's feed language and subscription tier, which defaults to STANDARD.
 */
package org.elderel.app.data

data class AccountProfile(
    val language: FeedLanguage,
    val subscription: SubscriptionTier = SubscriptionTier.STANDARD,
)
