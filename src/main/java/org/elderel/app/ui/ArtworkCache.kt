package org.elderel.app.ui

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.elderel.app.data.RemoteImageDataStore

/**
 * Process-wide cache of decoded artwork and particle portraits, keyed by image asset. An asset that
 * starts with http:// or https:// is downloaded, anything else is opened from the app's assets.
 */
internal object ArtworkCache {
    private val bitmaps = ConcurrentHashMap<String, Bitmap>()
    private val portraits = ConcurrentHashMap<String, ParticlePortrait>()

    /** Null when the data does not decode; a failed read or download throws. */
    suspend fun bitmap(assets: AssetManager, path: String): Bitmap? = bitmaps[path] ?: withContext(Dispatchers.IO) {
        val bytes = if (path.isRemoteArtwork()) {
            RemoteImageDataStore.shared.data(path)
        } else {
            assets.open(path).use { it.readBytes() }
        }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.also { bitmaps[path] = it }
    }

    /** Like [bitmap], but a failed load also gives null. */
    suspend fun bitmapOrNull(assets: AssetManager, path: String): Bitmap? = try {
        bitmap(assets, path)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        null
    }

    /** Throws when the artwork does not load or has no visible pixels. */
    suspend fun portrait(assets: AssetManager, path: String): ParticlePortrait =
        portraits[path] ?: checkNotNull(loadPortrait(assets, path)) { "No portrait in $path" }.also { portraits[path] = it }
}
