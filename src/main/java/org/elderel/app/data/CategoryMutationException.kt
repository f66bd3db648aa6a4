package org.elderel.app.data

/**
 * A follow change refused before it reached the backend.
 */
class CategoryMutationException(val reason: CategoryMutationFailure) : Exception(reason.name)
