package app.spirit.ui.screens.profile

import androidx.compose.ui.graphics.ImageBitmap

/** The avatar studio's wizard steps, in the order the step bar draws them. */
enum class AvatarStep(val label: String) { Photo("Photo"), Style("Style"), Likeness("Likeness"), Describe("Describe"), Generate("Generate") }

/** Which media the gallery grid shows. */
enum class GalleryFilterUi { All, Photos, Videos }

/** The name line of a profile page: @username, the optional display name and bio, and the photo. */
data class ProfileIdentityUi(val username: String, val displayName: String?, val bio: String?, val photo: ImageBitmap?)

/** One labelled fact of a licence (licence name, copyright holder, source ...). */
data class LicenceFactUi(val label: String, val value: String)

/** A photo or video picked for the gallery, with its preview frame once loaded. */
data class MediaAttachment(val id: String, val video: Boolean, val thumb: ImageBitmap?)
