package org.elderel.app.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class MockCategoryFollowsTest {
    private val valid = setOf("a", "b", "c", "d")

    private fun failure(block: suspend () -> Unit): CategoryMutationFailure? =
        (runCatching { runBlocking { block() } }.exceptionOrNull() as? CategoryMutationException)?.reason

    @Test
    fun followLimitsAndInvalidSelections() = runBlocking {
        val follows = MockCategoryFollows(listOf("a", "b"), minimum = 1, maximum = 3)
        assertEquals(CategoryMutationFailure.INVALID_SELECTION, failure { follows.add("a", valid) })
        assertEquals(CategoryMutationFailure.INVALID_SELECTION, failure { follows.add("z", valid) })
        follows.add("c", valid)
        assertEquals(CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED, failure { follows.add("d", valid) })
        follows.remove("a")
        follows.remove("b")
        assertEquals(CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED, failure { follows.remove("c") })
        assertEquals(CategoryMutationFailure.INVALID_SELECTION, failure { follows.remove("a") })
        assertEquals(listOf("c"), follows.snapshot())
    }

    @Test
    fun replaceKeepsThePositionAndReorderMovesToTheFinalIndex() = runBlocking {
        val follows = MockCategoryFollows(listOf("a", "b", "c"), maximum = 3)
        follows.replace("b", "d", valid)
        assertEquals(listOf("a", "d", "c"), follows.snapshot())
        assertEquals(CategoryMutationFailure.INVALID_SELECTION, failure { follows.replace("a", "c", valid) })
        follows.reorder("a", 2)
        assertEquals(listOf("d", "c", "a"), follows.snapshot())
        assertEquals(CategoryMutationFailure.INVALID_SELECTION, failure { follows.reorder("a", 3) })
    }
}
