/*
 * A contact's gallery as their profile page shows it: name, bio, cover, shop handle and tiles,
 * loaded from the gallery and loaded again whenever the gallery changes or on retry.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.GalleryItemView
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.ui.screens.profile.ContactGalleryUi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

internal class ContactGalleryViewModel(
    val gallery: PhoneGallery,
    val contactId: String,
) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow<ContactGalleryUi?>(null)
    val loaded = MutableStateFlow(false)

    /** The contact's shop, once their gallery names one. */
    var shopId: String? = null
        private set
    private var name: String? = null
    private var avatar: ImageBitmap? = null

    init {
        scope.launch { gallery.changes.collect { load() } }
    }

    fun setIdentity(name: String, avatar: ImageBitmap?) {
        this.name = name
        this.avatar = avatar
    }

    fun retry() {
        loaded.value = false
        scope.launch { load() }
    }

    private suspend fun load() {
        val contact = runCatching { gallery.contactGallery(contactId) }.getOrNull()
        val owner = GalleryOwner(contactId, null)
        val items = contact?.items.orEmpty().filterIsInstance<GalleryItemView>()
        shopId = contact?.shop?.shopId
        state.value = ContactGalleryUi(
            contact?.displayName ?: name,
            contact?.bio,
            avatar,
            contact?.shop?.handle,
            items.mapTo(ArrayList()) { tileOf(owner, it) },
            items.count { it.kind == GalleryKind.Photo },
            items.count { it.kind == GalleryKind.Video },
        )
        loaded.value = true
    }
}
