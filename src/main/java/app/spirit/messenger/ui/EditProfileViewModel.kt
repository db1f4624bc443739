/*
 * Loads the user's own profile into observable UI state, lets the screen edit it, and writes it
 * back. On creation a coroutine reads the own profile, gets the cover thumbnail from the cache or
 * by fetching and decoding its bytes, and asks the market for a shop handle. save() then sends the
 * text fields and flags. It sends the cover again only when a new one was picked or its visibility
 * differs from the last saved value. coverMedia, coverChanged and initialCoverVisibility carry
 * that cover state from load to save.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.os.BundleCompat

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryVisibility
import app.spirit.messenger.data.GalleryMedia
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.GalleryProblem
import app.spirit.messenger.data.MarketRepository
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.media
import app.spirit.messenger.data.setProfile
import app.spirit.messenger.data.shop
import app.spirit.messenger.data.thumb
import app.spirit.ui.screens.profile.EditProfileUi
import app.spirit.ui.screens.profile.GalleryVisibilityUi

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Редактирование своего профиля: имя, био, обложка и их видимость.
 */
class EditProfileViewModel(
    private val gallery: PhoneGallery,
    // Null — магазина нет, shopHandle остаётся null.
    private val market: MarketRepository?,
    internal val appContext: Context,
) : ViewModel() {

    /**
     * Starts with empty text, Contacts visibilities and no cover; the screen shows these until the
     * init coroutine replaces them.
     */
    val state = MutableStateFlow(
        EditProfileUi(
            displayName = "", nameVisibility = GalleryVisibilityUi.Contacts,
            bio = "", bioVisibility = GalleryVisibilityUi.Contacts,
            cover = null, coverVisibility = GalleryVisibilityUi.Contacts,
            shopHandle = null, showShop = false,
            busy = false, error = null, saved = false,
        ),
    )

    // Медиа выбранной, ещё не сохранённой обложки.
    private var coverMedia: GalleryMedia? = null
    /**
     * While true, save() sends the cover even if its visibility is unchanged; it goes back to
     * false after a successful cover push.
     */
    private var coverChanged: Boolean = false
    /**
     * Last saved cover visibility; save() compares the UI value with it and updates it after each
     * cover push.
     */
    private var initialCoverVisibility: GalleryVisibilityUi = GalleryVisibilityUi.Contacts

    init {
        viewModelScope.launch {
            val own = gallery.own()
            initialCoverVisibility = if (own.coverVisibility == GalleryVisibility.Everyone)
                GalleryVisibilityUi.Everyone else GalleryVisibilityUi.Contacts
            state.value = state.value.let {
                // Thumbnails are cached under "me/<id>"; on a miss the bytes are fetched and
                // decoded under the same key. The cover stays null if there is no cover or the
                // fetch returns null.
                val cover = own.cover?.let { item ->
                    GalleryThumbs.get("me/${item.id}")
                        ?: gallery.thumb(GalleryOwner(null, null), item.id)
                            ?.let { bytes -> GalleryThumbs.decode("me/${item.id}", bytes) }
                }
                // Only Everyone maps to Everyone; any other visibility becomes Contacts.
                it.copy(
                    displayName = own.displayName.orEmpty(),
                    nameVisibility = if (own.nameVisibility == GalleryVisibility.Everyone)
                        GalleryVisibilityUi.Everyone else GalleryVisibilityUi.Contacts,
                    bio = own.bio.orEmpty(),
                    bioVisibility = if (own.bioVisibility == GalleryVisibility.Everyone)
                        GalleryVisibilityUi.Everyone else GalleryVisibilityUi.Contacts,
                    cover = cover,
                    coverVisibility = initialCoverVisibility,
                    // Свой shop-handle; null, если market == null или запрос не удался.
                    shopHandle = runCatching { market?.shop()?.handle }.getOrNull(),
                    showShop = own.showShop,
                )
            }
        }
    }

    /** A picked photo becomes the cover: shown at once and pushed with the next save. */
    fun onCover(uri: Uri?) {
        if (uri == null) return
        viewModelScope.launch {
            try {
                val bytes = PickedPhotoLoader(appContext, uri, 0)() ?: return@launch
                val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw GalleryProblem("Couldn't open that photo.")
                val thumb = PhotoPrep.thumbnail(bitmap)
                coverMedia = GalleryMedia(GalleryKind.Photo, bytes, thumb, bitmap.width, bitmap.height, 0L, false).also { bitmap.recycle() }
                coverChanged = true
                state.value = state.value.copy(cover = BundleCompat.decodePreview(480, thumb), error = null, saved = false)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                state.value = state.value.copy(error = e.message ?: "Couldn't open that photo.")
            }
        }
    }

    /** Сохраняет профиль и, если менялась, обложку. */
    fun save() {
        viewModelScope.launch {
            val ui = state.value
            // All saved values come from the snapshot ui, taken before saving is set.
            state.value = ui.copy(busy = true, error = null)
            try {
                // A blank name or bio is sent as null; showShop is sent as true only when a handle
                // was loaded, so showShop=true with shopHandle=null sends false.
                gallery.setProfile(
                    displayName = ui.displayName.ifBlank { null },
                    nameVisibility = if (ui.nameVisibility == GalleryVisibilityUi.Everyone)
                        GalleryVisibility.Everyone else GalleryVisibility.Contacts,
                    bio = ui.bio.ifBlank { null },
                    bioVisibility = if (ui.bioVisibility == GalleryVisibilityUi.Everyone)
                        GalleryVisibility.Everyone else GalleryVisibility.Contacts,
                    showShop = ui.showShop && ui.shopHandle != null,
                )
                val cv = if (ui.coverVisibility == GalleryVisibilityUi.Everyone)
                    GalleryVisibility.Everyone else GalleryVisibility.Contacts
                // For example, switching Contacts to Everyone with a cover shown, and no new cover
                // picked, re-sends the existing cover with the new visibility.
                if (coverChanged || (ui.coverVisibility != initialCoverVisibility
                            && ui.cover != null)) {
                    // Если выбрали новую обложку — берём её media; иначе пересоздаём
                    // по текущему own (если обложка там есть).
                    val mediaToPush = coverMedia ?: ui.cover?.let {
                        // Rebuilds the media from the current server profile by downloading its
                        // main and thumbnail bytes as a photo; with no cover there, mediaToPush is
                        // null.
                        val ownCover = gallery.own().cover ?: return@let null
                        GalleryMedia(
                            GalleryKind.Photo,
                            gallery.media(GalleryOwner(null, null), ownCover.id),
                            gallery.thumb(GalleryOwner(null, null), ownCover.id),
                            ownCover.width, ownCover.height, 0, false,
                        )
                    }
                    if (mediaToPush != null) gallery.setCover(mediaToPush, cv)
                    // Cleared only after setCover returns, so a failed push is retried on the next
                    // save.
                    coverChanged = false
                    initialCoverVisibility = ui.coverVisibility
                }
                // Set on the current state rather than on ui, so edits made while saving are kept.
                state.value = state.value.copy(saved = true)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the coroutine is not shown as a save error.
                throw e
            } catch (e: Exception) {
                // Uses the GalleryProblem message first, then any exception message, then a fixed
                // fallback text.
                state.value = state.value.copy(error = (e as? GalleryProblem)?.message
                    ?: e.message ?: "Couldn't save. Try again.")
            } finally { state.value = state.value.copy(busy = false) }
        }
    }

}
