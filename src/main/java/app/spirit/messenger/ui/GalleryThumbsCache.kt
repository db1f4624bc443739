/*
 * Weighs each ImageBitmap as width × height × 4, so the LruCache's maxSize acts as a byte budget.
 */
package app.spirit.messenger.ui

import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap

/**
 * LruCache sized by the decoded bitmap footprint (4 bytes per pixel)
 * rather than by entry count.
 */
internal class GalleryThumbsCache(maxSizeBytes: Int) :
    LruCache<String, ImageBitmap>(maxSizeBytes) {
    /**
     * Example: a 100×50 bitmap weighs 20,000.
     */
    override fun sizeOf(key: String, value: ImageBitmap): Int =
        value.asAndroidBitmap().let { it.width * it.height * 4 }
}
