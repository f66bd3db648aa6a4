/*
 * Checks CategoriesViewModel's follow, unfollow, replace and move rules against an in-memory
 * NewsRepository whose writes append a line to writes and then throw whatever failure holds. Its
 * catalog follows a and b out of a, b, c and one MAX-only category, with a limit of two follows
 * and a minimum of one, so every test starts one step from both limits. An unconfined main
 * dispatcher is installed around each test so the model's coroutines run at once, and expired
 * counts the session-expiry callbacks.
 */
package org.elderel.app.categories

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.CategoriesCatalog
import org.elderel.app.data.CategoryMutationException
import org.elderel.app.data.CategoryMutationFailure
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

@OptIn(ExperimentalCoroutinesApi::class)
class CategoriesViewModelTest {
    /**
     * Three open categories plus one that needs MAX; the model is loaded with PRO, so that one
     * stays out of reach.
     */
    private val all = listOf("a", "b", "c").map { NewsCategory(it, it, "", null) } +
        NewsCategory("locked", "locked", "", null, requiredTier = SubscriptionTier.MAX)
    private val writes = mutableListOf<String>()
    /**
     * Thrown only after the call is recorded, so a failed write still shows up in writes.
     */
    private var failure: Exception? = null
    private var expired = 0

    /**
     * The reads these tests must never reach fail the test through error("unused") if called.
     */
    private val repository = object : NewsRepository {
        override suspend fun catalog(language: FeedLanguage, subscription: SubscriptionTier) = error("unused")
        override suspend fun article(id: String) = error("unused")
        override suspend fun news(authorId: String, categoryId: String, language: FeedLanguage, subscription: SubscriptionTier, page: Int, pageSize: Int) = error("unused")
        // The first two, a and b, start out followed.
        override suspend fun categoriesCatalog(language: FeedLanguage, subscription: SubscriptionTier) =
            CategoriesCatalog(all.take(2), all, maxCategoryFollows = 2, minCategoryFollows = 1)
        override suspend fun addCategory(categoryId: String) = write("add $categoryId")
        override suspend fun removeCategory(categoryId: String) = write("remove $categoryId")
        override suspend fun replaceCategory(categoryId: String, replacementId: String) = write("replace $categoryId $replacementId")
        override suspend fun reorderCategory(categoryId: String, position: Int) = write("reorder $categoryId $position")
        private fun write(call: String) {
            writes += call
            failure?.let { throw it }
        }
    }

    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    private fun loaded() = CategoriesViewModel(repository, onSessionExpired = { expired++ })
        .apply { load(FeedLanguage.EN, SubscriptionTier.PRO) }

    private fun CategoriesViewModel.followed() = state.value.followedCategories.map { it.id }

    @Test
    fun limitsAndLocksAreCheckedBeforeTheRepository() = runTest {
        val model = loaded()
        // With a and b followed, c would be a third follow over the limit of 2, so the model
        // refuses it without a write.
        assertFalse(model.setFollowed("c", true).await())
        assertEquals(CategoriesError.MAXIMUM_FOLLOWS, model.state.value.error)
        assertTrue(model.setFollowed("b", false).await())
        // Only a is left and the minimum is 1, so unfollowing it is refused.
        assertFalse(model.setFollowed("a", false).await())
        assertEquals(CategoriesError.MINIMUM_FOLLOWS, model.state.value.error)
        assertFalse(model.setFollowed("locked", true).await())
        assertFalse(model.replaceCategory("a", "locked").await())
        // Of the six calls, only the unfollow of b reached the repository.
        assertEquals(listOf("remove b"), writes)
        assertEquals(listOf("a"), model.followed())
    }

    @Test
    fun failedWritesKeepTheListAndMapToTheirErrors() = runTest {
        val model = loaded()
        // Each failure is tried on both replace and move; the followed list has to stay a, b
        // throughout, as the end of the test checks.
        for ((thrown, error) in listOf(
            CategoryMutationException(CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED) to CategoriesError.MAXIMUM_FOLLOWS,
            CategoryMutationException(CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED) to CategoriesError.MINIMUM_FOLLOWS,
            CategoryMutationException(CategoryMutationFailure.INVALID_SELECTION) to CategoriesError.UPDATING,
            IOException() to CategoriesError.UPDATING,
        )) {
            failure = thrown
            assertFalse(model.replaceCategory("a", "c").await())
            assertEquals(error, model.state.value.error)
            assertFalse(model.moveCategory("a", 1).await())
            assertEquals(error, model.state.value.error)
        }
        // An expired session ends the session instead of showing an error.
        failure = ApiException(ApiErrorCode.UNAUTHORIZED)
        // expired goes from 0 to 1 while error stays null.
        assertFalse(model.setFollowed("b", false).await())
        assertEquals(1 to null, expired to model.state.value.error)
        assertEquals(listOf("a", "b"), model.followed())
        failure = null
        // Moving a to position 1 gives b, a; replacing a with c then gives b, c.
        assertTrue(model.moveCategory("a", 1).await())
        assertTrue(model.replaceCategory("a", "c").await())
        assertEquals(listOf("b", "c"), model.followed())
        assertFalse(model.state.value.isSaving)
    }
}
