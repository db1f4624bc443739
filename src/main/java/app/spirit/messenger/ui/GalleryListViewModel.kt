/*
 * Mirrors PhoneGallery's item stream into a GalleryUi StateFlow. The init block collects gallery
 * changes into items and calls render, which filters items by the current filter and rebuilds
 * tiles and counts. Changing the filter re-renders first, then asks ThumbStore for the first 12
 * tiles; its callback re-renders as thumbnails arrive. loadOwnGallery asks the gallery to reload
 * its own items and clears the loading flag.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.identity.GalleryKind
import app.spirit.messenger.data.GalleryItemView
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.PhoneGallery
import app.spirit.ui.screens.profile.GalleryFilterUi
import app.spirit.ui.screens.profile.GalleryUi

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the gallery list screen and bridges PhoneGallery to the UI.
 */
class GalleryListViewModel(
    val owner: GalleryOwner,
    val gallery: PhoneGallery,
    initialTitle: String,
) : ViewModel() {
    var loading: Job? = null
    /**
     * owner is true only when the owner has neither a contactId nor a profileId, and available only
     * when the gallery has both a client and an enrollSpki.
     */
    val state = MutableStateFlow(GalleryUi(
        title = initialTitle, owner = owner.contactId == null && owner.profileId == null,
        tiles = emptyList(), filter = GalleryFilterUi.All, photos = 0, videos = 0,
        available = gallery.client != null && gallery.enrollSpki != null, breachNotice = false, error = null,
    ))
    var items: List<GalleryItemView> = emptyList()

    init {
        viewModelScope.launch {
            gallery.changes.collect {
                items = itemsOf(gallery, owner)
                render()
            }
        }
    }

    fun onFilter(filter: GalleryFilterUi) {
        state.value = state.value.copy(filter = filter)
        render()
        want(12)
    }

    fun render() {
        val f = state.value.filter
        // All keeps every item, Photos keeps Photo items, and any other filter keeps non-photo
        // items; for example, with Photos a Video item gives true == false and is dropped.
        val shown = items.filter { f == GalleryFilterUi.All || (f == GalleryFilterUi.Photos) == (it.kind == GalleryKind.Photo) }
        val cur = state.value
        // Counts are taken over all items, not just the shown ones, so both totals stay the same
        // when the filter changes.
        state.update { cur.copy(
            tiles = shown.map { tileOf(owner, it) },
            photos = items.count { it.kind == GalleryKind.Photo },
            videos = items.count { it.kind == GalleryKind.Video },
        ) }
    }
    /** Requests thumbnails for the first n tiles by id. */
    fun want(n: Int) {
        val ids = state.value.tiles.take(n).map { it.id }
        val views = ids.mapNotNull { id -> items.firstOrNull { it.id == id } }
        // The callback re-renders so the tiles are rebuilt as requested thumbnails come in.
        viewModelScope.launch { for (view in views) showTile(gallery, owner, view) { render() } }
    }

    /** Reloads the owner's own gallery, then updates the screen state. */
    fun loadOwnGallery() {
        viewModelScope.launch {
            val own = gallery.own()
            // Only the availability and the breach notice change here; the tiles still arrive
            // through the changes collector started in init.
            state.update { it.copy(available = own.available, breachNotice = own.breachNotice) }
        }
    }
}
