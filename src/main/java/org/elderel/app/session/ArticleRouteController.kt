/*
 * Holds at most one pending article route as observable state, and each open replaces it with a
 * new request.
 */
package org.elderel.app.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ArticleRouteController {
    private val mutablePendingArticle = MutableStateFlow<ArticleRouteRequest?>(null)
    val pendingArticle: StateFlow<ArticleRouteRequest?> = mutablePendingArticle.asStateFlow()

    fun open(articleId: String) {
        mutablePendingArticle.value = ArticleRouteRequest(articleId = articleId)
    }

    /**
     * Clears the route only if this exact request is still pending, so a newer open is not lost,
     * and returns whether it cleared it.
     */
    fun consumed(route: ArticleRouteRequest): Boolean {
        return mutablePendingArticle.compareAndSet(route, null)
    }

    fun clear() {
        mutablePendingArticle.value = null
    }
}
