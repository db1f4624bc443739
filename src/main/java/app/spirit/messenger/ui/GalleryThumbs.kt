/*
 * Caches decoded thumbnails process-wide by string key; decode returns a cached hit, otherwise
 * decodes on Dispatchers.Default and stores the result for later get calls.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.core.os.BundleCompat
import app.spirit.messenger.data.LoadTimeline
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decoded gallery thumbnails, held in a cache weighted by bitmap bytes
 * (16 MB budget).
 */
internal object GalleryThumbs {
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes, e.g. room for 1,024 thumbnails of 64×64 pixels.
     */
    private val cache = GalleryThumbsCache(16 * 1024 * 1024)

    init {
        LoadTimeline.sink = `PinChooser$$ExternalSyntheticLambda0` {}
    }

    fun get(key: String): ImageBitmap? =
        runCatching { cache[key] }.getOrNull()

    /**
     * Cached bitmap for [key]; otherwise [data] is decoded off the main
     * thread and the result is cached. Null when the bytes can't be decoded.
     */
    suspend fun decode(key: String, data: ByteArray): ImageBitmap? {
        get(key)?.let { return it }
        val bmp = withContext(Dispatchers.Default) {
            BundleCompat.decodePreview(480, data)
        } ?: return null
        // A failed put is swallowed; the caller still gets the decoded bitmap.
        runCatching { cache.put(key, bmp) }
        return bmp
    }
}
