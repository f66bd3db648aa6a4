/*
 * Loads a paged news feed for a selected author and category, keeps that selection valid against a
 * catalog fetched for the current language and subscription tier, and publishes everything as one
 * StateFlow. load fetches the catalog when needed and then the first page in one launched job, and
 * loadMore appends later pages. checkForUpdates fetches page one, counts the new articles at its
 * head and holds that page until applyPendingUpdates swaps it in. Each coroutine captures
 * generation, or updateGeneration for update checks, and drops its result once that counter has
 * moved, so only the newest request writes state. An UNAUTHORIZED ApiException resets loading
 * state and calls onSessionExpired.
 */
package org.elderel.app.feed

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.elderel.app.data.ALL_AUTHORS_ID
import org.elderel.app.data.ALL_CATEGORIES_ID
import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException
import org.elderel.app.data.FeedLanguage
import org.elderel.app.data.NewsPage
import org.elderel.app.data.NewsRepository
import org.elderel.app.data.SubscriptionTier

class FeedViewModel(
    private val repository: NewsRepository,
    language: FeedLanguage,
    subscription: SubscriptionTier,
    private val onSessionExpired: () -> Unit = {},
    private val fixedCategoryId: String? = null
) : ViewModel() {
    // ALL_CATEGORIES_ID is the catalog entry that stands for all categories.
    private val mutableState = MutableStateFlow(
        FeedUiState(
            language = language,
            subscription = subscription,
            selectedCategory = fixedCategoryId ?: ALL_CATEGORIES_ID
        )
    )
    val state: StateFlow<FeedUiState> = mutableState.asStateFlow()
    // Page number that loadMore fetches next; null means there are no more pages or no first page
    // has arrived yet.
    private var nextPage: Int? = null
    // Job of the current load or loadMore, cancelled whenever a new one starts, so at most one
    // runs.
    private var request: Job? = null
    // Set once a catalog fetch succeeds and cleared when language, subscription or revision
    // changes; retry uses it to decide whether the catalog must be fetched again.
    private var catalogReady = false
    private var catalogRevision = 0
    // Bumped by load, loadMore, applyPendingUpdates, session expiry and setActive(false) during a
    // loadMore; a coroutine whose captured id differs discards its result.
    private var generation = 0L
    // Key of the page whose first page has finished loading; checkForUpdates runs only while it
    // matches the shown page's key.
    private var loadedKey: String? = null
    private var pendingUpdate: NewsPage? = null
    private var updateRequestId = 0L
    // Bumped on every check start and every cancelUpdateCheck, so a superseded check neither
    // publishes counts nor resets updateCheck.
    private var updateGeneration = 0L
    private var updateCheck: Job? = null
    // While false, loadMore and checkForUpdates do nothing.
    private var active = true

    init {
        load(refreshCatalog = true)
    }

    // Both values shape the catalog and the articles, so the shown page is dropped
    // (preserveContent = false) and the catalog is fetched again.
    fun updateConfiguration(language: FeedLanguage, subscription: SubscriptionTier) {
        if (state.value.language == language && state.value.subscription == subscription) return
        mutableState.update { it.copy(language = language, subscription = subscription) }
        catalogReady = false
        load(refreshCatalog = true, preserveContent = false)
    }

    fun refreshCatalog(revision: Int) {
        // Starting at 0 means a revision of 0 never triggers a refresh.
        if (revision == catalogRevision) return
        catalogRevision = revision
        catalogReady = false
        load(refreshCatalog = true, preserveContent = false)
    }

    fun setActive(value: Boolean) {
        active = value
        if (!value) {
            cancelUpdateCheck()
        }
        // Bumping generation stops the cancelled loadMore's catch from touching state, so
        // isLoadingMore is cleared here; nextPage is kept, so loadMore resumes from the same page
        // later.
        if (!value && state.value.isLoadingMore) {
            generation++
            request?.cancel()
            mutableState.update { it.copy(isLoadingMore = false) }
        }
    }

    fun selectAuthor(id: String) {
        val current = state.value
        val authors = current.catalog.authors.filter { current.subscription.allows(it.requiredTier) }
        if (id == current.selectedAuthor || authors.none { it.id == id }) return
        // Compares positions in the tier-filtered list: old at index 1, new at 3 gives 1, new at 0
        // gives -1; if the current author is missing from the list its index is -1, so any new one
        // gives 1.
        val direction = authors.indexOfFirst { it.id == id }
            .compareTo(authors.indexOfFirst { it.id == current.selectedAuthor })
        mutableState.update { it.copy(selectedAuthor = id) }
        // Unlike selectCategory, an author change also asks for the header to be expanded.
        load(preserveContent = false, direction = direction, expandHeader = true)
    }

    fun selectCategory(id: String) {
        // A fixed category cannot be changed.
        if (fixedCategoryId != null) return
        val current = state.value
        val categories = current.catalog.categories
            .filter { current.subscription.allows(it.requiredTier) }
        if (id == current.selectedCategory || categories.none { it.id == id }) return
        val direction = categories.indexOfFirst { it.id == id }
            .compareTo(categories.indexOfFirst { it.id == current.selectedCategory })
        mutableState.update { it.copy(selectedCategory = id) }
        load(preserveContent = false, direction = direction)
    }

    fun refresh() {
        // Keeps the shown page while refreshing, because preserveContent defaults to true.
        load(refreshCatalog = true)
    }

    fun retry() {
        // The catalog is refetched only if no catalog fetch has succeeded since the last reset.
        load(refreshCatalog = !catalogReady)
    }

    // The flag is ANDed with any pending request: pending false plus new true gives false; with
    // nothing pending, null != false holds, so the new flag is used as given.
    fun requestUpdateCheck(allowsAutomaticUpdate: Boolean) {
        cancelUpdateCheck()
        val id = ++updateRequestId
        mutableState.update { current ->
            current.copy(
                pendingUpdateCheck = FeedUpdateRequest(
                    id,
                    allowsAutomaticUpdate &&
                        current.pendingUpdateCheck?.allowsAutomaticUpdate != false
                )
            )
        }
    }

    fun completeUpdateCheck(id: Long) {
        // Clears only a matching id, so completing a stale request leaves a newer one pending.
        mutableState.update { current ->
            if (current.pendingUpdateCheck?.id == id) {
                current.copy(pendingUpdateCheck = null)
            } else {
                current
            }
        }
    }

    // Returns true only when a check finished for the still-current page and wrote the counts;
    // every skipped, stale or failed check returns false.
    suspend fun checkForUpdates(): Boolean = coroutineScope {
        currentCoroutineContext().ensureActive()
        // A cancelled job left in updateCheck would block every later check, so it is dropped
        // first.
        if (updateCheck?.isCancelled == true) cancelUpdateCheck()
        val current = state.value
        val snapshot = current.page
        if (!active || updateCheck != null || current.isLoading || current.isRefreshing ||
            current.error || !catalogReady || snapshot == null || loadedKey != snapshot.key ||
            !hasAvailableSelection(current)
        ) {
            false
        } else {
            val id = ++updateGeneration
            // The coroutineScope job is stored so cancelUpdateCheck can cancel the repository
            // call.
            updateCheck = currentCoroutineContext()[Job]
            mutableState.update { it.copy(isCheckingForUpdates = true) }
            try {
                val page = repository.news(
                    authorId = snapshot.authorId,
                    categoryId = snapshot.categoryId,
                    language = snapshot.language,
                    subscription = snapshot.subscription,
                    page = 1,
                    pageSize = 10
                )
                currentCoroutineContext().ensureActive()
                // A newer check or cancel, or a change of selection since the snapshot, makes this
                // result stale.
                if (id != updateGeneration || loadedKey != snapshot.key) {
                    false
                } else {
                    val remote = page.articles.distinctBy { it.id }
                    val knownIds = state.value.page?.articles.orEmpty().mapTo(mutableSetOf()) { it.id }
                    // Articles at the head of the remote page that are not shown yet.
                    val newCount = remote.takeWhile { it.id !in knownIds }.size
                    // Holds the whole remote page, not just the new head, because applying it
                    // replaces the shown list.
                    pendingUpdate = if (newCount > 0) NewsPage(remote, page.nextPage) else null
                    // When every article on page one is new and a next page exists, more new
                    // articles may follow, so the count is only a lower bound.
                    val canLoadMore = newCount > 0 &&
                        newCount == remote.size &&
                        page.nextPage != null
                    mutableState.update {
                        it.copy(newArticleCount = newCount, newArticleCountIsLowerBound = canLoadMore)
                    }
                    true
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Rethrows cancellation if the scope was cancelled while the failure arrived.
                currentCoroutineContext().ensureActive()
                // Only the current check may trigger session handling.
                if (id == updateGeneration) handleSessionError(error)
                false
            } finally {
                // A newer check or cancelUpdateCheck owns updateCheck and isCheckingForUpdates once
                // updateGeneration moved, so this one must not reset them.
                if (id == updateGeneration) {
                    updateCheck = null
                    mutableState.update { it.copy(isCheckingForUpdates = false) }
                }
            }
        }
    }

    fun cancelUpdateCheck() {
        // Bumping first makes the cancelled check's finally block and result branch treat it as
        // stale.
        updateGeneration++
        updateCheck?.cancel()
        updateCheck = null
        mutableState.update { it.copy(isCheckingForUpdates = false) }
    }

    // Returns false when nothing is pending. Pages loaded by loadMore are dropped and paging
    // restarts from the fetched page's nextPage. load clears pending updates, so the held page
    // always belongs to the current selection.
    fun applyPendingUpdates(): Boolean {
        val update = pendingUpdate ?: return false
        cancelUpdateCheck()
        generation++
        request?.cancel()
        request = null
        pendingUpdate = null
        nextPage = update.nextPage
        mutableState.update {
            it.copy(
                page = it.page?.copy(articles = update.articles),
                newArticleCount = 0,
                newArticleCountIsLowerBound = false,
                isLoading = false,
                isRefreshing = false,
                error = false,
                refreshError = false,
                isLoadingMore = false,
                loadMoreError = false,
                hasMore = nextPage != null
            )
        }
        return true
    }

    private fun clearPendingUpdates() {
        pendingUpdate = null
        mutableState.update { it.copy(newArticleCount = 0, newArticleCountIsLowerBound = false) }
    }

    // Appends the next page; state must be idle with a page shown, and on failure nextPage is left
    // unchanged so a second call retries the same page.
    fun loadMore() {
        val current = state.value
        val next = nextPage ?: return
        if (!active || current.isLoading || current.isRefreshing || current.isLoadingMore ||
            current.page == null
        ) return
        val id = ++generation
        request?.cancel()
        mutableState.update { it.copy(isLoadingMore = true, loadMoreError = false) }
        // Ids already shown, passed on so articles that moved between pages are not appended
        // twice.
        val existingIds = current.page.articles.mapTo(mutableSetOf()) { it.id }
        request = viewModelScope.launch {
            try {
                val page = nextNonemptyPage(current, next, existingIds)
                if (id != generation) return@launch
                nextPage = page.nextPage
                mutableState.update {
                    it.copy(
                        page = it.page?.copy(
                            articles = current.page.articles + page.articles
                        ),
                        isLoadingMore = false,
                        hasMore = nextPage != null
                    )
                }
            } catch (error: CancellationException) {
                // If generation has moved, whoever bumped it owns isLoadingMore.
                if (id == generation) {
                    mutableState.update { it.copy(isLoadingMore = false) }
                }
                throw error
            } catch (error: Exception) {
                if (id != generation) return@launch
                if (!handleSessionError(error)) {
                    mutableState.update { it.copy(isLoadingMore = false, loadMoreError = true) }
                }
            }
        }
    }

    // Reloads page one and, if asked or not yet loaded, the catalog. The shown page is kept as a
    // refresh only when preserveContent is set and the page still matches the selection; otherwise
    // an empty placeholder is shown as loading.
    private fun load(
        refreshCatalog: Boolean = false,
        preserveContent: Boolean = true,
        direction: Int = 0,
        expandHeader: Boolean = false
    ) {
        // Update checks and pending updates refer to the old content, so they are all dropped.
        mutableState.update { it.copy(pendingUpdateCheck = null) }
        cancelUpdateCheck()
        clearPendingUpdates()
        val id = ++generation
        request?.cancel()
        val selected = state.value
        // The current page is kept on screen only if it still matches the selection.
        val cached = selected.page?.takeIf {
            // A placeholder still loading or an error page is not real content, so it is never
            // kept.
            preserveContent && !selected.isLoading && !selected.error &&
                it.authorId == selected.selectedAuthor &&
                it.categoryId == selected.selectedCategory &&
                it.language == selected.language &&
                it.subscription == selected.subscription
        }
        val cachedNextPage = nextPage
        // Without kept content, loadMore and checkForUpdates must wait for the new first page.
        if (cached == null) {
            nextPage = null
            loadedKey = null
        }

        mutableState.update {
            it.copy(
                page = cached ?: FeedPage(
                    authorId = it.selectedAuthor,
                    categoryId = it.selectedCategory,
                    articles = emptyList(),
                    direction = direction,
                    expandHeader = expandHeader,
                    language = it.language,
                    subscription = it.subscription
                ),
                isLoading = cached == null,
                isRefreshing = cached != null,
                error = false,
                refreshError = false,
                isLoadingMore = false,
                loadMoreError = false,
                hasMore = cached != null && cachedNextPage != null
            )
        }
        request = viewModelScope.launch {
            try {
                if (refreshCatalog || !catalogReady) {
                    val fetched = repository.catalog(selected.language, selected.subscription)
                    // With a fixed category, the only category kept is that one from
                    // allCategories.
                    val catalog = fixedCategoryId?.let { fixed ->
                        fetched.copy(categories = fetched.allCategories.filter { it.id == fixed })
                    } ?: fetched
                    if (id != generation) return@launch
                    catalogReady = true
                    mutableState.update { current ->
                        val author = current.selectedAuthor.takeIf { selectedId ->
                            catalog.authors.any {
                                it.id == selectedId && current.subscription.allows(it.requiredTier)
                            }
                        }
                            ?: catalog.authors.firstOrNull {
                                current.subscription.allows(it.requiredTier)
                            }?.id
                            ?: ALL_AUTHORS_ID
                        val category = fixedCategoryId ?: current.selectedCategory.takeIf { selectedId ->
                            catalog.categories.any {
                                it.id == selectedId && current.subscription.allows(it.requiredTier)
                            }
                        }
                            ?: catalog.categories.firstOrNull {
                                current.subscription.allows(it.requiredTier)
                            }?.id
                            ?: ALL_CATEGORIES_ID
                        // Compares the selection and the author and category id sets with the
                        // catalog shown when load started; any difference replaces the page with
                        // an empty one for the new selection, shown as loading rather than
                        // refreshing.
                        val sameCatalog = author == current.selectedAuthor &&
                            category == current.selectedCategory &&
                            selected.catalog.authors.map { it.id }.toSet() ==
                            catalog.authors.map { it.id }.toSet() &&
                            selected.catalog.categories.map { it.id }.toSet() ==
                            catalog.categories.map { it.id }.toSet()
                        if (!sameCatalog) loadedKey = null
                        current.copy(
                            catalog = catalog,
                            selectedAuthor = author,
                            selectedCategory = category,
                            page = if (sameCatalog) {
                                current.page
                            } else {
                                FeedPage(
                                    authorId = author,
                                    categoryId = category,
                                    articles = emptyList(),
                                    language = current.language,
                                    subscription = current.subscription
                                )
                            },
                            isLoading = !sameCatalog || current.isLoading,
                            isRefreshing = sameCatalog && current.isRefreshing
                        )
                    }
                }

                // Reads state.value, not selected, so the page matches the selection reconciled
                // with the new catalog.
                val page = nextNonemptyPage(state.value, 1)
                if (id != generation) return@launch
                nextPage = page.nextPage
                // Marks the shown page as loaded, which enables update checks for it.
                loadedKey = state.value.page?.key
                mutableState.update {
                    it.copy(
                        page = (it.page ?: FeedPage(
                            it.selectedAuthor, it.selectedCategory, emptyList(),
                            language = it.language, subscription = it.subscription
                        )).copy(articles = page.articles),
                        isLoading = false,
                        isRefreshing = false,
                        hasMore = nextPage != null
                    )
                }
            } catch (error: CancellationException) {
                // isLoading is left as is; the newer request that cancelled this one has already
                // set it.
                if (id == generation) mutableState.update { it.copy(isRefreshing = false) }
                throw error
            } catch (error: Exception) {
                if (id != generation) return@launch
                if (handleSessionError(error)) return@launch
                // Content counts as cached only if catalog reconciliation did not replace it with
                // a loading placeholder. Example: a kept page with nextPage 3 whose refresh fails
                // keeps nextPage 3, hasMore true and sets refreshError; without it, error is set
                // and paging stops.
                val hasCache = cached != null && !state.value.isLoading
                nextPage = if (hasCache) cachedNextPage else null
                mutableState.update {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        error = !hasCache,
                        refreshError = hasCache,
                        hasMore = nextPage != null
                    )
                }
            }
        }
    }

    // Fetches pages from firstPage on until one has articles not in excluding,
    // stopping at the last page or when a page number repeats.
    private suspend fun nextNonemptyPage(
        selection: FeedUiState,
        firstPage: Int,
        excluding: Set<String> = emptySet()
    ): NewsPage {
        // With no usable author or category, nothing is fetched and paging ends.
        if (!hasAvailableSelection(selection)) {
            return NewsPage(emptyList(), null)
        }
        // Page numbers already requested: if page 2 holds only known ids and names 2 again as its
        // next page, the loop stops with an empty result.
        val requested = mutableSetOf(firstPage)
        var page = firstPage
        while (true) {
            currentCoroutineContext().ensureActive()
            val response = repository.news(
                authorId = selection.selectedAuthor,
                categoryId = selection.selectedCategory,
                language = selection.language,
                subscription = selection.subscription,
                page = page,
                pageSize = 10
            )
            currentCoroutineContext().ensureActive()
            // Also drops repeats inside one response: excluding {a} and response [a, b, b] gives
            // [b].
            val seen = excluding.toMutableSet()
            val fresh = response.articles.filter { seen.add(it.id) }
            if (fresh.isNotEmpty() || response.nextPage == null) {
                return NewsPage(fresh, response.nextPage)
            }
            if (!requested.add(response.nextPage)) {
                return NewsPage(emptyList(), null)
            }
            page = response.nextPage
        }
    }

    // ALL_AUTHORS_ID and ALL_CATEGORIES_ID are the catalog entries for all authors and all
    // categories.
    private fun hasAvailableSelection(selection: FeedUiState): Boolean {
        val authors = selection.catalog.authors
        if (authors.isEmpty()) return false
        val authorAvailable = authors.any { author ->
            author.id != ALL_AUTHORS_ID &&
                selection.subscription.allows(author.requiredTier) &&
                (selection.selectedAuthor == ALL_AUTHORS_ID ||
                    author.id == selection.selectedAuthor)
        }
        if (!authorAvailable) return false
        return selection.catalog.categories.any { category ->
            category.id != ALL_CATEGORIES_ID &&
                selection.subscription.allows(category.requiredTier) &&
                (selection.selectedCategory == ALL_CATEGORIES_ID ||
                    category.id == selection.selectedCategory)
        }
    }

    // Returns true and resets feed state for an UNAUTHORIZED ApiException; returns false for any
    // other error, leaving it to the caller.
    private suspend fun handleSessionError(error: Exception): Boolean {
        if (error is ApiException && error.code == ApiErrorCode.UNAUTHORIZED) {
            generation++
            request?.cancel()
            request = null
            // Called from inside checkForUpdates, this clears its own job first, so
            // cancelUpdateCheck does not cancel the scope the check runs in.
            if (updateCheck == currentCoroutineContext()[Job]) updateCheck = null
            cancelUpdateCheck()
            clearPendingUpdates()
            loadedKey = null
            nextPage = null
            mutableState.update {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    hasMore = false,
                    pendingUpdateCheck = null
                )
            }
            // Runs after the reset, so state is already idle when the callback fires.
            onSessionExpired()
            return true
        }
        return false
    }
}
