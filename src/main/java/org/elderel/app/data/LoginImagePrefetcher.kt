/*
 * Prefetches login images: it loads the first page of each catalog without authentication, turns
 * item image fields into URLs, and passes each distinct URL through a channel to three concurrent
 * download workers. The producer and workers share only the channel, the dedup set and its mutex.
 * Catalog and download errors are dropped, but cancellation is rethrown so the whole prefetch
 * stops.
 */
package org.elderel.app.data

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class LoginImagePrefetcher(
    private val api: ApiClient,
    private val download: suspend (String) -> Unit
) {
    suspend fun prefetch() {
        coroutineScope {
            coroutineContext.ensureActive()
            // Capacity is 2 catalogs times 24, so 48; if each page holds at most 24 items,
            // deduplicated sends never suspend.
            val queue = Channel<String>(CATALOGS.size * PAGE_SIZE)
            val queued = mutableSetOf<String>()
            val mutex = Mutex()
            val producer = async {
                try {
                    coroutineScope {
                        CATALOGS.map { path ->
                            async {
                                catalogImages(path).forEach { image ->
                                    coroutineContext.ensureActive()
                                    // Each image is queued at most once across all catalogs.
                                    if (mutex.withLock { queued.add(image) }) queue.send(image)
                                }
                            }
                        }.awaitAll()
                    }
                } finally {
                    // Closing in finally ends the workers' for loops even when the producer fails
                    // or is cancelled.
                    queue.close()
                }
            }

            val workers = List(CONCURRENT_IMAGES) {
                async {
                    for (image in queue) {
                        coroutineContext.ensureActive()
                        try {
                            download(image)
                        } catch (cancelled: CancellationException) {
                            // Rethrown first, since the broader Exception catch would otherwise
                            // swallow cancellation.
                            throw cancelled
                        } catch (_: Exception) {
                            // Failed downloads are skipped.
                        }
                    }
                }
            }

            try {
                (workers + producer).awaitAll()
            } finally {
                // Drops any still-queued URLs when a worker or the producer fails or the scope is
                // cancelled.
                queue.cancel()
            }
        }
    }

    private suspend fun catalogImages(path: String): List<String> =
        try {
            // Only page one is read, so a catalog adds at most one page of images.
            api.fetchPage(path, page = 1, pageSize = PAGE_SIZE, authenticated = false).items.mapNotNull { item ->
                api.imageUrl(item.nullableString("imageURL"))
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            // A failed catalog contributes no images, leaving the other catalog unaffected.
            emptyList()
        }

    private companion object {
        const val PAGE_SIZE = 24
        const val CONCURRENT_IMAGES = 3
        val CATALOGS = listOf("space/authors", "space/article_categories")
    }
}
