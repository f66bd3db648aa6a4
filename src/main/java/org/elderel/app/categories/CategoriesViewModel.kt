/*
 * Holds the categories screen state in a StateFlow and runs catalog loads and follow, replace and
 * reorder writes through a NewsRepository. load cancels any earlier load and stamps each run with
 * a generation number, so a result that arrives late is dropped; while a save is in progress it
 * only records that a reload is owed. setFollowed, replaceCategory and moveCategory check the
 * current state and return an already-completed false Deferred when they reject. Otherwise they
 * pass a repository write to mutate, which records the operation, applies the local change only
 * after the write returns, and then runs any reload that was put off.
 */
package org.elderel.app.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elderel.app.data.ALL_CATEGORIES_ID
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.CategoryMutationException
import org.elderel.app.data.CategoryMutationFailure
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsCategory
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier

class CategoriesViewModel(
    private val repository: NewsRepository,
    private val onSubscriptionsChanged: () -> Unit = {},
    private val onSessionExpired: suspend () -> Unit = {},
) : ViewModel() {
    private val mutableState = MutableStateFlow(CategoriesUiState())
    val state: StateFlow<CategoriesUiState> = mutableState.asStateFlow()
    // Set only after a load succeeds. It is used to skip repeat loads and to tell a first load
    // apart from a reload.
    private var loadedKey: Pair<FeedLanguage, SubscriptionTier>? = null
    // The latest pair passed to load, including a load that was put off. refresh and the put-off
    // reload read it.
    private var requestedKey: Pair<FeedLanguage, SubscriptionTier>? = null
    // Each started load takes the next value. A load whose captured value no longer matches drops
    // its result: if load A takes 1 and load B takes 2, a catalog that reaches A later fails the 1
    // != 2 check.
    private var loadGeneration = 0
    private var loadJob: Job? = null
    private var deferredLoad = false
    // Gives each replacement its own revision, so consumeReplacement clears only the one it was
    // handed.
    private var replacementRevision = 0L

    fun load(language: FeedLanguage, subscription: SubscriptionTier, force: Boolean = false) {
        val key = language to subscription
        requestedKey = key
        if (state.value.isSaving) {
            // No load starts during a save. Once this flag is set, it stays set until mutate's
            // finally block clears it and reloads.
            deferredLoad = deferredLoad || force || loadedKey != key
            return
        }
        // Skips the request only when the same pair already loaded and the state still shows it
        // loaded for that pair.
        if (!force && loadedKey == key && state.value.isLoaded && state.value.language == language && state.value.subscription == subscription) {
            return
        }

        loadJob?.cancel()
        val generation = loadGeneration + 1
        loadGeneration = generation
        val previous = state.value
        // A language change clears the lists, the replacement and isLoaded, so no categories from
        // the old language stay on screen. A change of tier alone keeps them visible while
        // loading.
        val languageChanged = previous.language != language
        mutableState.update { current ->
            current.copy(
                followedCategories = if (languageChanged) emptyList() else current.followedCategories,
                allCategories = if (languageChanged) emptyList() else current.allCategories,
                isLoaded = !languageChanged && current.isLoaded,
                isLoading = true,
                replacement = if (languageChanged) null else current.replacement,
                error = null,
                language = language,
                subscription = subscription,
            )
        }

        loadJob = viewModelScope.launch {
            try {
                val catalog = repository.categoriesCatalog(language, subscription)
                // The repository call suspends, so this check stops a load that was cancelled
                // while it waited.
                currentCoroutineContext().ensureActive()
                if (generation != loadGeneration) return@launch
                // The category with this reserved id is never listed.
                val catalogCategories = catalog.allCategories
                    .filterNot { it.id == ALL_CATEGORIES_ID }
                    .distinctBy(NewsCategory::id)
                // Followed entries are kept only if their id is in the filtered catalog, so a
                // followed entry with the reserved id or one missing from the catalog is dropped.
                val catalogCategoryIds = catalogCategories.mapTo(mutableSetOf(), NewsCategory::id)
                val followedCategories = catalog.followedCategories
                    .filter { category -> category.id in catalogCategoryIds }
                    .distinctBy(NewsCategory::id)
                // Id order counts, so [a, b] then [b, a] counts as a change. This is always false
                // on the first successful load because loadedKey is still null.
                val followedChanged = loadedKey != null &&
                    previous.followedCategories.map(NewsCategory::id) != followedCategories.map(NewsCategory::id)
                mutableState.update { current ->
                    current.copy(
                        followedCategories = followedCategories,
                        allCategories = catalogCategories,
                        maxCategoryFollows = catalog.maxCategoryFollows,
                        minCategoryFollows = catalog.minCategoryFollows,
                        isLoaded = true,
                        isLoading = false,
                        error = null,
                    )
                }
                loadedKey = key
                if (followedChanged) {
                    onSubscriptionsChanged()
                }
            } catch (error: CancellationException) {
                // Rethrown so that a cancelled load is never reported as a loading error.
                throw error
            } catch (exception: Exception) {
                if (generation != loadGeneration) return@launch
                mutableState.update { it.copy(isLoading = false) }
                // An unauthorized response calls onSessionExpired and leaves error unset.
                if ((exception as? ApiException)?.code == ApiErrorCode.UNAUTHORIZED) {
                    onSessionExpired()
                } else {
                    mutableState.update { it.copy(error = CategoriesError.LOADING) }
                }
            }
        }
    }

    fun refresh() {
        // Uses the last requested pair, even if that load was put off, and only falls back to the
        // state's pair before any load.
        val key = requestedKey ?: (state.value.language to state.value.subscription)
        load(key.first, key.second, force = true)
    }

    fun setFollowed(categoryId: String, followed: Boolean): Deferred<Boolean> {
        val current = state.value
        if (!canMutate(current)) return rejected()
        val category = if (followed) {
            // The category object is looked up in this snapshot before the write, so the same
            // object is appended once the write succeeds.
            current.availableCategories.firstOrNull { it.id == categoryId && !current.isLocked(it) }
        } else {
            current.followedCategories.firstOrNull { it.id == categoryId }
        } ?: return rejected()
        if (followed && current.hasReachedFollowLimit) {
            return rejected(CategoriesError.MAXIMUM_FOLLOWS)
        }
        if (!followed && current.hasReachedMinimumFollows) {
            return rejected(CategoriesError.MINIMUM_FOLLOWS)
        }
        return mutate(CategoriesMutation.Follow(categoryId = categoryId, following = followed)) {
            if (followed) repository.addCategory(categoryId) else repository.removeCategory(categoryId)
            mutableState.update { latest ->
                latest.copy(
                    followedCategories = if (followed) {
                        // New follows go to the end of the list.
                        latest.followedCategories + category
                    } else {
                        latest.followedCategories.filterNot { it.id == categoryId }
                    },
                )
            }
        }
    }

    fun replaceCategory(outgoingId: String, incomingId: String): Deferred<Boolean> {
        val current = state.value
        if (!canMutate(current)) return rejected()
        val outgoing = current.followedCategories.firstOrNull { it.id == outgoingId } ?: return rejected()
        val incoming = current.availableCategories
            .firstOrNull { it.id == incomingId && !current.isLocked(it) }
            ?: return rejected()
        return mutate(
            CategoriesMutation.Replace(
                outgoingId = outgoingId,
                incomingId = incomingId,
            ),
        ) {
            repository.replaceCategory(outgoingId, incomingId)
            // The counter goes up only after the repository call returns, so a failed replace uses
            // no revision.
            replacementRevision += 1
            val replacement = CategoryReplacement(replacementRevision, outgoing)
            mutableState.update { latest ->
                latest.copy(
                    followedCategories = latest.followedCategories.map {
                        // The incoming category takes the outgoing one's slot, so the order of the
                        // list is kept.
                        if (it.id == outgoingId) incoming else it
                    },
                    replacement = replacement,
                )
            }
        }
    }

    fun consumeReplacement(revision: Long) {
        mutableState.update { current ->
            if (current.replacement?.revision == revision) current.copy(replacement = null) else current
        }
    }

    fun moveCategory(categoryId: String, position: Int): Deferred<Boolean> {
        val current = state.value
        val source = current.followedCategories.indexOfFirst { it.id == categoryId }
        // Both indices must exist in the current list. For example, with [a, b, c], moving a to 2
        // gives removeAt(0), then add(2, a), which yields [b, c, a].
        if (!canMutate(current) || source !in current.followedCategories.indices || position !in current.followedCategories.indices || source == position) {
            return rejected()
        }
        return mutate(CategoriesMutation.Reorder(categoryId = categoryId, position = position)) {
            repository.reorderCategory(categoryId, position)
            mutableState.update { latest ->
                val reordered = latest.followedCategories.toMutableList()
                // source comes from the snapshot taken before the write but is applied to the
                // latest list.
                reordered.add(position, reordered.removeAt(source))
                latest.copy(followedCategories = reordered)
            }
        }
    }

    private fun canMutate(current: CategoriesUiState): Boolean = current.isLoaded && !current.isLoading && !current.isSaving

    // Starts no work. It sets the state error only when a reason is given, so plain rejections
    // leave any existing error in place.
    private fun rejected(error: CategoriesError? = null): Deferred<Boolean> {
        error?.let { failure -> mutableState.update { it.copy(error = failure) } }
        return CompletableDeferred(false)
    }

    private fun mutate(
        operation: CategoriesMutation,
        write: suspend () -> Unit,
    ): Deferred<Boolean> {
        // The operation is recorded before the coroutine starts, so the state shows it at once.
        mutableState.update { it.copy(mutation = operation, error = null) }
        return viewModelScope.async {
            var succeeded = false
            try {
                write()
                // Stops a write that was cancelled while it ran, so neither the callback nor
                // success follows.
                currentCoroutineContext().ensureActive()
                onSubscriptionsChanged()
                succeeded = true
            } catch (error: CancellationException) {
                throw error
            } catch (exception: Exception) {
                if ((exception as? ApiException)?.code == ApiErrorCode.UNAUTHORIZED) {
                    onSessionExpired()
                } else {
                    // Only the two limit reasons get their own errors. Every other failure becomes
                    // UPDATING.
                    val failure = when ((exception as? CategoryMutationException)?.reason) {
                        CategoryMutationFailure.MAXIMUM_FOLLOWS_REACHED -> CategoriesError.MAXIMUM_FOLLOWS
                        CategoryMutationFailure.MINIMUM_FOLLOWS_REACHED -> CategoriesError.MINIMUM_FOLLOWS
                        else -> CategoriesError.UPDATING
                    }
                    mutableState.update { it.copy(error = failure) }
                }
            } finally {
                // Runs on success, failure and cancellation. The mutation is cleared before the
                // reload below, so a load started here is not put off again.
                mutableState.update { it.copy(mutation = null) }
                if (deferredLoad) {
                    deferredLoad = false
                    requestedKey?.let { load(it.first, it.second, force = true) }
                }
            }
            // True only when the write and the change callback both finished.
            succeeded
        }
    }
}
