/*
 * Pairs an update-check id with whether automatic update is allowed.
 */
package org.elderel.app.feed

data class FeedUpdateRequest(
    val id: Long,
    val allowsAutomaticUpdate: Boolean
)
