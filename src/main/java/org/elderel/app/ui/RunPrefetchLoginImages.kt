/*
 * Suspends while running the given prefetch action once, and lets any exception it throws
 * propagate.
 */
package org.elderel.app.ui

internal suspend fun runPrefetchLoginImages(prefetchLoginImages: suspend () -> Unit) {
    prefetchLoginImages()
}
