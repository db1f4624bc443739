/*
 * The work a shop page's view model starts on creation: reads the market's listings, keeps this
 * shop's, shows them as cards (a shop with no listings, or a market that can't be read, shows as
 * unavailable), then fetches the card pictures one at a time in card order and marks the page's
 * load timeline as each milestone is reached.
 */
package app.spirit.messenger.data

import app.relay.crypto.PinLayer
import app.spirit.messenger.ui.ProviderViewModel
import app.spirit.messenger.ui.cardPicture
import app.spirit.messenger.ui.place
import app.spirit.ui.screens.services.ListingCardUi
import app.spirit.ui.screens.services.ProviderUi
import app.spirit.ui.screens.services.ghs
import androidx.compose.ui.graphics.AndroidImageBitmap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MessengerWork(private val model: ProviderViewModel, @Suppress("UNUSED_PARAMETER") completion: Any?) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val market = model.market
        val timeline = model.timeline
        val listings = try {
            (market as? PhoneMarket)?.allListings()?.filter { it.shop.id == model.shopId }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (listings.isNullOrEmpty()) {
            model.state.value = ProviderUi(loading = false, unavailable = true)
            timeline.allShown()
            return
        }
        val policy = try { market.policy() } catch (e: CancellationException) { throw e } catch (e: Exception) { null }
        val shop = listings.first().shop
        model.state.value = ProviderUi(
            shop.handle, shop.name,
            listings.map { l ->
                ListingCardUi(
                    l.id, l.title, l.shop.handle, policy?.let { PinLayer.place(it, l) }, l.price.ghs(),
                    l.available, model.thumbs[l.id] as AndroidImageBitmap?, l.media.isNotEmpty(),
                )
            },
            loading = false,
        )
        if (timeline.firstRender == null) timeline.firstRender = (timeline.clock.invoke() as Number).toLong() - timeline.start
        // One picture at a time, in card order; a listing is asked for once per page.
        for (l in listings) {
            val ref = l.media.firstOrNull() ?: continue
            if (!model.asked.add(l.id)) continue
            val bmp = PinLayer.cardPicture(market, ref) ?: continue
            model.thumbs[l.id] = bmp
            if (timeline.firstThumb == null) timeline.firstThumb = (timeline.clock.invoke() as Number).toLong() - timeline.start
            model.state.update { s -> s.copy(listings = s.listings.map { if (it.id == l.id) it.copy(thumbnail = bmp) else it }) }
        }
        timeline.allShown()
    }
}
