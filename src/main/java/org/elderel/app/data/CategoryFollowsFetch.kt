/*
 * Passes the client to the repository's loadFollows and returns its follow list as is.
 */
package org.elderel.app.data

internal suspend fun fetchCategoryFollows(repository: ApiNewsRepository, client: ApiClient): List<ApiNewsRepository.Follow> = repository.loadFollows(client)
