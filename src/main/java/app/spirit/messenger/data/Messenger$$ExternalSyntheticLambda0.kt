/*
 * The profile picture route's camera callback (id 27): the camera closes, and the JPEG it took is
 * squared and saved as this account's profile photo through the view model, which shows it busy
 * and reloads the screen; the contacts are then sent the new photo.
 */
package app.spirit.messenger.data

import androidx.compose.runtime.MutableState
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
        model.onPicture {
            runCatching {
                val square = withContext(Dispatchers.Default) { PhotoPrep.squareFrom(Int.MAX_VALUE, jpeg) }
                    ?: throw UserFacingException("That photo can't be used.")
                model.photos.setOwnPhoto(square, false)
                model.photos.publishProfilePhoto()
                true
            }
        }
        return Unit
    }
}
