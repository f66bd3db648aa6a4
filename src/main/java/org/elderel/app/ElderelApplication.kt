/*
 * Sets up app-wide services at process start: it starts monitoring and installs an on-disk HTTP
 * response cache for remote images. When the UI is hidden or memory is trimmed further, it flushes
 * that cache on a background IO scope.
 */
package org.elderel.app

import android.app.Application
import android.content.ComponentCallbacks2
import android.net.http.HttpResponseCache
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.elderel.app.data.RemoteImageDataStore
import org.elderel.app.monitoring.AppMonitoring

class ElderelApplication : Application() {
    private val cacheWork = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        AppMonitoring.start(
            this,
            BuildConfig.APP_ENVIRONMENT,
            BuildConfig.HAWK_DSN,
        )
        // A failed cache install is swallowed, so the app runs without a disk cache instead of
        // crashing.
        try {
            RemoteImageDataStore.installCache(cacheDir)
        } catch (_: IOException) {
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Every trim level at or above TRIM_MEMORY_UI_HIDDEN flushes the cache. An IOException
        // from the flush is ignored.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            cacheWork.launch {
                try {
                    HttpResponseCache.getInstalled()?.flush()
                } catch (_: IOException) {
                }
            }
        }
    }
}
