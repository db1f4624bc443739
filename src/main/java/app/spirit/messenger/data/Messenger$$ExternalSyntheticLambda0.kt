/*
 * The profile picture route's camera callback (id 27), called with the JPEG the camera took and its
 * rotation in degrees: the camera closes, and the photo is turned upright, squared and saved as this
 * account's profile photo through the view model, which shows it busy and reloads the screen; the
 * contacts are then sent the new photo.
 */
package app.spirit.messenger.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import app.spirit.messenger.ui.ProfilePictureViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class `Messenger$$ExternalSyntheticLambda0`(
    @JvmField val `f$0`: Any?,
    @JvmField val `f$1`: Any?,
    @JvmField val `$r8$classId`: Byte,
) : Function2<Any?, Any?, Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(photo: Any?, extra: Any?): Any? {
        val model = `f$0` as ProfilePictureViewModel
        (`f$1` as MutableState<Any?>).value = false
        val jpeg = photo as ByteArray
        val rotation = extra as? Int ?: 0
        model.onPicture {
            runCatching {
                val square = withContext(Dispatchers.Default) { PhotoPrep.squareFrom(Int.MAX_VALUE, upright(jpeg, rotation)) }
                    ?: throw UserFacingException("That photo can't be used.")
                model.photos.setOwnPhoto(square, false)
                model.photos.publishProfilePhoto()
                true
            }
        }
        return Unit
    }

    /** The JPEG turned by [rotation] degrees; unchanged for multiples of 360 or an unreadable image. */
    private fun upright(jpeg: ByteArray, rotation: Int): ByteArray {
        if (rotation % 360 == 0) return jpeg
        val decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size) ?: return jpeg
        val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
        val turned = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        return try {
            ByteArrayOutputStream().also { turned.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
        } finally {
            if (turned !== decoded) turned.recycle()
            decoded.recycle()
        }
    }
}
