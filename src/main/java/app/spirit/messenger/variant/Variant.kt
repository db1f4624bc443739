/*
 * Routes the shared app's flavor-dependent UI through one object: a wallet-return effect, the
 * contact and own profile pages, and pass-throughs to call, video playback, recording and trimming
 * screens. Both profile composables read the active gallery and market once from
 * Trace.getFull(host). They build view models keyed per contact or shop, then fold gallery and
 * shop state into a ProfilePageUi and a ProfilePageActions of navigation callbacks. The shop's
 * ProviderViewModel is created only after ProfilePage reports the shop section expanded, so
 * opening that section starts loading its listings.
 */
package app.spirit.messenger.variant

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tracing.Trace
import androidx.tracing.getFull
import app.spirit.messenger.calls.CallOverlay
import app.spirit.messenger.ui.ContactGalleryViewModel
import app.spirit.messenger.ui.ProfilePageViewModel
import app.spirit.messenger.ui.ProviderViewModel
import app.spirit.ui.screens.profile.ProfileIdentityUi
import app.spirit.ui.screens.profile.ProfileMenuItem
import app.spirit.ui.screens.profile.ProfilePage
import app.spirit.ui.screens.profile.ProfilePageActions
import app.spirit.ui.screens.profile.ProfilePageUi
import app.spirit.ui.screens.profile.ProfileSection
import app.spirit.ui.screens.profile.ProfileShopUi
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.ui.screens.profile.VideoTrimScreen
import java.io.File
import app.spirit.messenger.ui.ChatVideoScreen
import app.spirit.messenger.ui.VideoRecorderScreen
import kotlinx.atomicfu.PerfContent

/**
 * Flavor-specific screens and effects the shared app wires through a single seam.
 */
object Variant {

    /** The one app-wide effect, keyed on the wallet-return flag. */
    @Composable fun AppEffects(host: FeatureHost) {
        val walletReturn by host.walletReturn.collectAsState()
        // Clearing the flag below flips it to false, which relaunches the effect with a run that
        // does nothing, so each true value triggers one refresh.
        LaunchedEffect(walletReturn) {
            if (walletReturn) {
                // Back from the wallet app: re-fetch the escrow status and history, then clear the flag so it fires once.
                host.refreshEscrows()
                host.consumeWalletReturn()
            }
        }
    }

    /** Another user's profile: their gallery (when a gallery is active) and, once opened, their shop. */
    @Composable fun ContactProfile(
        host: FeatureHost,
        contactId: String,
        name: String,
        avatar: ImageBitmap?,
        sections: List<ProfileMenuItem>,
        content: @Composable () -> Unit,
    ) {
        val nav = host.nav
        // Remembered without keys, so gallery and market are looked up once, when this composable
        // enters composition. Either may be null, which turns off the matching feature below.
        val gallery = remember { Trace.getFull(host)?.activeGallery }
        val market = remember { Trace.getFull(host)?.activeMarket }
        val model: ContactGalleryViewModel? = if (gallery != null) {
            // Keying by contactId gives each contact its own view model; the factory runs only
            // when no instance with that key exists yet.
            viewModel(key = "contact-gallery-$contactId") { ContactGalleryViewModel(gallery, contactId) }
        } else {
            null
        }
        val galleryUi = model?.state?.collectAsState()?.value
        // Defaults to true without a model, so a page with no gallery never reports gallery
        // loading.
        val loaded = model?.loaded?.collectAsState()?.value ?: true
        var showShop by rememberSaveable { mutableStateOf(false) }
        // A shop id is used only once the gallery state reports a shop handle.
        val shopId = if (galleryUi?.shopHandle != null && model != null) model.shopId else null
        // The provider is only loaded once the shop section has been opened.
        val provider: ProviderViewModel? = if (showShop && shopId != null && market != null) {
            viewModel(key = "provider-$shopId") { ProviderViewModel(market, shopId) }
        } else {
            null
        }
        val providerUi = provider?.state?.collectAsState()?.value
        val shopHandle = galleryUi?.shopHandle
        // No handle or id gives an empty ProfileShopUi. A handle with the section never opened
        // (providerUi null) shows the handle with loading set. Once opened, listings and loading
        // mirror the provider state.
        val shop = if (shopHandle != null && shopId != null) {
            if (providerUi == null) ProfileShopUi(handle = shopHandle, loading = true)
            else ProfileShopUi(handle = shopHandle, listings = providerUi.listings, loading = providerUi.loading)
        } else {
            ProfileShopUi()
        }
        PerfContent("name", name.isNotEmpty())
        PerfContent("tiles", loaded && !galleryUi?.tiles.isNullOrEmpty())
        // The !! is reached only after isNullOrEmpty returned false, which requires galleryUi to
        // be non-null.
        PerfContent("thumbs", !galleryUi?.tiles.isNullOrEmpty() && galleryUi!!.tiles.all { it.thumb != null })
        val page = ProfilePageUi(
            identity = ProfileIdentityUi(name, galleryUi?.displayName, galleryUi?.bio, avatar),
            tiles = galleryUi?.tiles ?: emptyList(),
            galleryLoading = gallery != null && !loaded,
            galleryAvailable = gallery != null,
            shop = shop,
        )
        // Arguments are positional. Compared with OwnProfile, the last five slots (add to gallery,
        // edit profile, gallery manager, record video, shop manager) are null here. Retry does
        // nothing without a model.
        val actions = ProfilePageActions(
            { nav.popBackStack() },
            { index -> nav.navigate("gallery/view/$contactId/$index") },
            { listing -> nav.navigate("services/listing/$listing") },
            { model?.retry() },
            null,
            null,
            null,
            null,
            null,
        )
        // Expanding the shop sets showShop, and the next recomposition creates the provider;
        // rememberSaveable keeps that choice across configuration changes.
        ProfilePage(
            page,
            actions,
            sections,
            menuContent = content,
            onSectionSelected = { showShop = it == ProfileSection.Shop },
        )
    }

    @Composable fun Overlay(onClose: () -> Unit) {
        CallOverlay(onClose)
    }

    /** The user's own profile page, with gallery and shop management where those features are active. */
    @Composable fun OwnProfile(
        host: FeatureHost,
        name: String,
        avatar: ImageBitmap?,
        sections: (onAddToGallery: () -> Unit) -> List<ProfileMenuItem>,
        content: @Composable () -> Unit,
    ) {
        val nav = host.nav
        val gallery = remember { Trace.getFull(host)?.activeGallery }
        val market = remember { Trace.getFull(host)?.activeMarket }
        // With one fixed key the factory runs once per owner, so gallery and market are captured
        // at creation and later values never reach the existing model.
        val model: ProfilePageViewModel = viewModel(key = "profile-page") { ProfilePageViewModel(gallery, market) }
        // Reruns whenever name or avatar changes; the page below comes from the model's state, not
        // from these parameters.
        LaunchedEffect(name, avatar) { model.setIdentity(name, avatar) }
        val page by model.state.collectAsState()
        val shopInfo = model.shop.collectAsState().value
        var showShop by rememberSaveable { mutableStateOf(false) }
        // The provider is only loaded once the shop section has been opened.
        val provider: ProviderViewModel? = if (showShop && shopInfo != null && market != null) {
            // Keyed by shop id, so a different shop gets a separate provider.
            viewModel(key = "provider-${shopInfo.id}") { ProviderViewModel(market, shopInfo.id) }
        } else {
            null
        }
        val providerUi = provider?.state?.collectAsState()?.value
        val shop = if (shopInfo == null) {
            ProfileShopUi()
        } else {
            val handle = shopInfo.handle
            if (providerUi == null) ProfileShopUi(handle = handle, loading = true)
            else ProfileShopUi(handle = handle, listings = providerUi.listings, loading = providerUi.loading)
        }
        PerfContent("tiles", !page.galleryLoading && page.tiles.isNotEmpty())
        PerfContent("thumbs", page.tiles.isNotEmpty() && page.tiles.all { it.thumb != null })
        // Does nothing without an active gallery. It goes to the sections builder.
        val onAddToGallery = { if (gallery != null) nav.navigate("gallery/add") }
        // Keeps the model's page but swaps in the shop derived here.
        val pageUi = page.copy(shop = shop)
        // Back goes through host.back(). The gallery-manager, recorder and shop-manager slots are
        // null when their feature is absent.
        val actions = ProfilePageActions(
            { host.back() },
            { index -> nav.navigate("gallery/view/me/$index") },
            { listing -> nav.navigate("services/edit/$listing") },
            model::retry,
            { nav.navigate("gallery/profile") },
            { nav.navigate("profile/picture") },
            if (gallery != null) { { nav.navigate("gallery/own") } } else null,
            if (gallery != null) { { nav.navigate("gallery/add") } } else null,
            if (market != null) { { nav.navigate("services/shop") } } else null,
        )
        ProfilePage(
            pageUi,
            actions,
            sections(onAddToGallery),
            menuContent = content,
            onSectionSelected = { showShop = it == ProfileSection.Shop },
        )
    }

    @Composable fun Player(video: ByteArray, aspectRatio: Float, onBack: () -> Unit, onDone: () -> Unit) {
        ChatVideoScreen(video, aspectRatio, onBack, onDone)
    }

    @Composable fun Recorder(output: File, onRecorded: (File) -> Unit, onCancel: () -> Unit) {
        VideoRecorderScreen(output, onRecorded, onCancel)
    }

    @Composable fun Trim(ui: TrimUi, actions: TrimActions) {
        VideoTrimScreen(ui, actions)
    }
}
