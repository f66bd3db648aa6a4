/*
 * Keeps an ordered in-memory list of followed category ids behind a coroutine mutex, so each
 * snapshot and mutation runs atomically. Mutations check the caller's valid set and the minimum
 * and maximum bounds, and throw CategoryMutationException without changing the list.
 */
package org.elderel.app.data

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MockCategoryFollows(
    initialIds: List<String> = listOf(
        "20000000-0000-0000-0000-000000000001",
        "20000000-0000-0000-0000-000000000002"
    ),
    val minimum: Int = 1,
    val maximum: Int = 2
) {
    private val mutex = Mutex()
    private val ids = initialIds.toMutableList()

    /**
     * Returns a copy, so later mutations do not show through the snapshot.
     */
    suspend fun snapshot(): List<String> = mutex.withLock { ids.toList() }

    // The all-zero id is never a selectable category.
    suspend fun replace(oldId: String, newId: String, valid: Set<String>) = mutex.withLock {
        val index = ids.indexOf(oldId)
        // Replacing an id with itself fails the duplicate check.
        if (index < 0 || newId == ALL_CATEGORIES_ID || newId !in valid || newId in ids) invalid()
        ids[index] = newId
    }

    suspend fun reorder(id: String, position: Int) = mutex.withLock {
        val index = ids.indexOf(id)
        if (index < 0 || position !in ids.indices) invalid()
        // Position is checked before removal, so with [A,B,C], reorder(A,2) gives [B,C,A].
        ids.add(position, ids.removeAt(index))
    }

    suspend fun add(id: String, valid: Set<String>) = mutex.withLock {
        if (id == ALL_CATEGORIES_ID || id !in valid || id in ids) invalid()
        // Selection errors are reported before the maximum is checked.
        if (ids.size >= maximum) throw CategoryMutationException(CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED)
        ids += id
    }

    suspend fun remove(id: String) = mutex.withLock {
        if (id !in ids) invalid()
        // With the default minimum of 1, the last followed id can never be removed.
        if (ids.size <= minimum) throw CategoryMutationException(CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED)
        ids -= id
    }

    private fun invalid(): Nothing = throw CategoryMutationException(CategoryMutationFailure.INVALID_SELECTION)
}
