/*
 * Header callback for the ImageDecoder path in fromUri, run before any pixels are decoded. It
 * refuses images over MAX_DECODE_PIXELS and asks for a target size that fits MAX_PHOTO_SIZE.
 */
package app.spirit.messenger.data

import android.graphics.ImageDecoder

import kotlin.math.max
import kotlin.math.roundToInt

/** Refuses oversized photos and scales the decode down to [PhotoPrep.MAX_PHOTO_SIZE]. */
class PhotoHeaderListener : ImageDecoder.OnHeaderDecodedListener {
    override fun onHeaderDecoded(decoder: ImageDecoder, info: ImageDecoder.ImageInfo, source: ImageDecoder.Source) {
        val width = info.size.width
        val height = info.size.height
        // The Long multiply keeps large dimensions from overflowing Int.
        if (width.toLong() * height > PhotoPrep.MAX_DECODE_PIXELS) {
            throw IllegalStateException("That photo is too large.")
        }
        // A 6000×4000 image gives 0.341 and a 2048×1365 target.
        val scale = PhotoPrep.MAX_PHOTO_SIZE.toFloat() / max(width, height)
        if (scale < 1f) {
            decoder.setTargetSize(
                (width * scale).roundToInt().coerceAtLeast(1),
                (height * scale).roundToInt().coerceAtLeast(1)
            )
        }
        // Immutable output is accepted, since draft only scales and encodes the result.
        decoder.isMutableRequired = false
    }
}
