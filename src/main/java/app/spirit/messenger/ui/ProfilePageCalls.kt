/*
 * What the profile page's view model reads from the gallery and the market: the shop the
 * gallery lists (its shop card) and the shop panel synced to it, the market's listing changes,
 * and the thumbnails of the page's items.
 */
package app.spirit.messenger.ui

import app.spirit.identity.GalleryShop
import app.spirit.messenger.data.GalleryOwner
import app.spirit.messenger.data.MarketRepository
import app.spirit.messenger.data.OwnGallery
import app.spirit.messenger.data.PhoneGallery
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.ShopInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

/** The shop panel of the profile page: the user's shop. */
typealias GalleryShopUi = ShopInfo

/** The shop as the profile page lists it. */
val ShopInfo.listing: ShopInfo get() = this

/** The shop this gallery lists on the profile, or null when it shows none. */
suspend fun PhoneGallery.listing(): GalleryShop? = shopCard()

/** The shop panel brought in line with the shop card the gallery lists. */
fun ShopInfo.gallerySync(card: GalleryShop): ShopInfo = copy(id = card.shopId, handle = card.handle)

/** Ticks whenever the market's listings change; nothing without a market. */
val MarketRepository?.listingsChanges: Flow<Long> get() = (this as? PhoneMarket)?.changes ?: emptyFlow()

/** Decodes the thumbnails of [own]'s items into the tile cache; [onLoaded] runs after each new one. */
suspend fun PhoneGallery.myListings(owner: GalleryOwner, own: OwnGallery, onLoaded: () -> Unit) {
    for (view in own.items) showTile(this, owner, view, onLoaded)
}
