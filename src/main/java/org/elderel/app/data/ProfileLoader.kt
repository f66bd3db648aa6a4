/*
 * Exposes the repository's user-profile loading for a given API client.
 */
package org.elderel.app.data

internal suspend fun ApiNewsRepository.loadProfileFor(
    client: ApiClient,
): ApiNewsRepository.User = loadUser(client)
