/*
 * Loads the user profile by delegating to the repository's loader.
 */
package org.elderel.app.data

internal suspend fun fetchProfile(repository: ApiNewsRepository, client: ApiClient): ApiNewsRepository.User = repository.loadUser(client)
