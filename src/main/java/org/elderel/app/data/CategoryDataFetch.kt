/*
 * Hands category loading to the repository, passing the given client.
 */
package org.elderel.app.data

internal suspend fun fetchCategoryData(repository: ApiNewsRepository, client: ApiClient) =
    repository.loadCategoryData(client)
