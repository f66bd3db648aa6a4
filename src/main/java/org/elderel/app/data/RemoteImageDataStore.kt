/*
 * Fetches image bytes by URL through a download function that can be swapped out, and raises
 * RemoteImageHttpException for any status outside 200..299. installCache sets up a 128 MiB HTTP
 * response cache in a RemoteImages subdirectory.
 */
package org.elderel.app.data

import android.net.http.HttpResponseCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class RemoteImageDataStore(
    private val download: suspend (String) -> ImageResponse = { url -> downloadImage(url) },
) {
    suspend fun data(url: String): ByteArray {
        // Cancellation is checked both before and after the download, so a cancelled caller gets
        // CancellationException instead of bytes.
        coroutineContext.ensureActive()
        val image = download(url)
        coroutineContext.ensureActive()
        if (image.statusCode !in 200..299) throw RemoteImageHttpException(image.statusCode)
        return image.bytes
    }

    companion object {
        val shared = RemoteImageDataStore()

        @Throws(IOException::class)
        fun installCache(applicationCacheDirectory: File): HttpResponseCache =
            HttpResponseCache.install(
                File(applicationCacheDirectory, "RemoteImages"),
                128L shl 20,
            )
    }
}
