/*
 * Drives the profile page: a gallery listing view held in state and a shop panel held in shop,
 * both as flows. Market listing changes trigger load, which fetches the owner's gallery, renders
 * it into state, then passes the shown item ids to tiles and renders again when myListings calls
 * back. Gallery changes refresh only shop, and only once shop already holds a listing.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.Configuration
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.LoadTimeline
import app.spirit.messenger.data.MarketRepository
import app.spirit.messenger.data.OwnGallery
import app.spirit.messenger.data.PhoneGallery
import app.spirit.ui.screens.profile.ProfileIdentityUi
import app.spirit.ui.screens.profile.ProfilePageUi
import app.spirit.ui.screens.profile.copy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProfilePageViewModel(
    private val gallery: PhoneGallery?,
    val market: MarketRepository?,
) : ViewModel() {

    /**
     * Must be non-empty for load to do anything; it is also the username rendered into identity.
     */
    private var username = ""

    private var photo: AndroidImageBitmap? = null

    /**
     * Current load job, kept so that each new load cancels the one still running.
     */
    private var loading: Job? = null

    private val tiles = Configuration(viewModelScope, "profile")

    /**
     * The loading and refreshing flags start true only when a gallery exists, since without one
     * load returns before it renders anything.
     */
    val state = MutableStateFlow(
        ProfilePageUi(
            ProfileIdentityUi("", null, null, null),
            loading = gallery != null,
            refreshing = gallery != null,
            available = false,
            avatar = null,
        ),
    )

    val shop = MutableStateFlow<GalleryShopUi?>(null)

    init {
        if (gallery != null) {
            viewModelScope.launch {
                gallery.changes.collect {
                    val listing = shop.value?.listing ?: return@collect
                    val status = gallery.listing() ?: return@collect
                    shop.value = listing.gallerySync(status)
                }
            }
        }
        viewModelScope.launch {
            market.listingsChanges.collect { this@ProfilePageViewModel.load() }
        }
    }

    init {
        // The shop panel holds the user's shop, read again whenever the market changes.
        viewModelScope.launch {
            market.listingsChanges.collect { ListingViewModelSuspendLambda(this@ProfilePageViewModel, 5.toByte()).invoke(null) }
        }
    }

    fun load() {
        loading?.cancel()
        loading = viewModelScope.launch task@{
            val tiles = tiles
            val gallery = gallery ?: return@task
            if (username.isEmpty()) return@task
            // CancellationException is rethrown first, so a load that a newer one cancels ends
            // quietly instead of being shown as failed.
            val own = try { gallery.own() } catch (cause: CancellationException) { throw cause } catch (e: Exception) {
                state.value = state.value.copy(refreshing = false, failed = true)
                return@task
            }
            val owner = GalleryOwner(null, null)
            tiles.restart()
            own.render(owner)
            // Record how long the first render took, once per timeline.
            val tracer = tiles.tracer as LoadTimeline?
            if (tracer != null && tracer.firstRender == null) {
                tracer.firstRender = (tracer.clock() as Number).toLong() - tracer.start
            }
            // tiles receives the ids of the items just rendered, and its callback renders again
            // through the same owner.
            val snapshot = own.items.map { item -> item.id }
            tiles.want(snapshot) { gallery.myListings(owner, own) { own.render(owner) } }
        }
    }

    private fun OwnGallery.render(owner: GalleryOwner) {
        state.value = state.value.copy(identity = ProfileIdentityUi(username, displayName, bio, photo), items = items.map { item -> tileOf(owner, item) }, refreshing = false, failed = false, available = available)
    }

    /** The account's name and photo; a new name loads the page again. */
    fun setIdentity(name: String, avatar: ImageBitmap?) {
        photo = avatar as? AndroidImageBitmap
        state.value = state.value.copy(identity = state.value.identity.copy(username = name, photo = avatar))
        if (name == username) return
        username = name
        load()
    }

    /** Loads the page again after a failure. */
    fun retry() {
        state.value = state.value.copy(galleryLoading = true, galleryError = false)
        load()
    }
}
