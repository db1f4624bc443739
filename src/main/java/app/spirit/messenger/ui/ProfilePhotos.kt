/*
 * Turns a stored profile photo (JPEG bytes) into the bitmap the screens draw.
 */
package app.spirit.messenger.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.AndroidImageBitmap

object ProfilePhotos {
    /** The decoded photo, or null when there is none or it does not decode. */
    fun of(jpeg: ByteArray?): AndroidImageBitmap? =
        jpeg?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }?.let { AndroidImageBitmap(it) }
}
