/*
 * Exposes the repository's follow-list loading for a given API client.
 */
package org.elderel.app.data

internal suspend fun ApiNewsRepository.loadFollowsFor(
    client: ApiClient,
): List<ApiNewsRepository.Follow> = loadFollows(client)
