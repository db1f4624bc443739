/*
 * Keeps the My listings screen in step with my own shop. Every change the market reports triggers
 * a fresh fetch, whose listings are remembered in rows and mapped into screen rows. Thumbnails are
 * then requested through want, cached per listing id and patched into the already-published state
 * as they arrive, so a later reload reuses them. Screen actions go through act, which looks the
 * listing up in rows, so an action only works after a successful fetch. Failures on either path
 * end loading and show a market error note.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.crypto.PinLayer
import app.spirit.identity.MyListing
import app.spirit.messenger.data.PhoneMarket
import app.spirit.ui.screens.services.MyListingUi
import app.spirit.ui.screens.services.MyListingsUi
import app.spirit.ui.screens.services.ghs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives My listings: loads my own shop from [PhoneMarket] and maps it to the screen's state. */
class MyListingsViewModel(val market: PhoneMarket) : ViewModel() {
  private val scope = viewModelScope
  /**
   * Starts in the loading state with no shop and no listings until the first fetch lands.
   */
  val state = MutableStateFlow(MyListingsUi(true, "", "", false, "", emptyList(), null, false))

  /** The listings behind the last fetch; a tapped action needs the full listing. */
  private var rows: List<MyListing> = emptyList()

  /** Number of the most recently started fetch; only that fetch may publish its result. */
  private var latest = 0

  /**
   * Thumbnail cache keyed by listing id. It is read whenever rows are rebuilt, so a reload keeps
   * pictures already fetched.
   */
  private val thumbs = HashMap<String, ImageBitmap?>()
  /**
   * Listing ids already requested. It is never cleared, so each id is asked for at most once while
   * this ViewModel lives.
   */
  private val asked = HashSet<String>()

  init {
    // Reload my shop whenever the market reports a change.
    scope.launch {
      market.changes.collect {
        // Each change starts its own coroutine, so collection keeps going while a fetch is in
        // flight.
        val ticket = ++latest
        scope.launch {
          try {
            val shop = market.myShop()
            if (ticket != latest) return@launch
            rows = shop.listings
            state.update { current ->
              current.copy(
                loading            = false,
                shopHandle         = shop.handle,
                shopName           = shop.displayName,
                suspended          = shop.state == "SUSPENDED",
                suspensionNote     = shop.suspensionNote,
                listings           = shop.listings.map { listing ->
                  val (statusText, tone) = PinLayer.sellerStatus(listing)
                  // A closed listing gets none of the row flags that depend on !closed.
                  val closed = listing.state in setOf("REMOVED", "SUSPENDED", "ARCHIVED")
                  // The pending version when there is one, else the live one.
                  val version = listing.pending ?: listing.live
                  // The editable flag is false when the listing is closed or its pending version
                  // is under review. For example, a PUBLISHED listing whose pending edit has
                  // review UNDER_REVIEW gets false.
                  MyListingUi(
                    listing.id,
                    version?.title ?: "Untitled",
                    statusText,
                    tone,
                    listing.moderatorMessage.ifBlank { null },
                    !closed && listing.pending?.review != "UNDER_REVIEW",
                    listing.state == "PUBLISHED",
                    listing.state == "PAUSED" && listing.pausedBy == "seller",
                    !closed,
                    thumbs[listing.id],
                    version?.let { it.price.ghs() },
                    PinLayer.sellerBadge(listing),
                    version?.media?.isNotEmpty() == true,
                  )
                },
                error              = null,
              )
            }
            // Runs after the state update, so the thumbnail callback finds the new rows to patch.
            want(shop.listings)
          } catch (e: Exception) {
            if (ticket == latest) state.update { it.copy(loading = false, error = PinLayer.marketMessage(e)) }
          }
        }
      }
    }
  }

  /** One thumbnail per listing that has photos, each asked for only once. */
  fun want(all: List<MyListing>) {
    // A listing is skipped when it has no version, when its shown version has no media, or when
    // its id is already in asked. Because the pending version is preferred, a listing whose
    // pending version has no photos is skipped even if its live one has some.
    val wanted = all.mapNotNull { listing ->
      val version = listing.pending ?: listing.live ?: return@mapNotNull null
      // asked.add both checks and records the id, so a second call with the same listing drops it.
      if (version.media.isEmpty() || !asked.add(listing.id)) return@mapNotNull null
      listing
    }
    // One picture at a time: the first photo of the version shown.
    if (wanted.isNotEmpty()) scope.launch { for (listing in wanted) {
      val sha = (listing.pending ?: listing.live)?.media?.firstOrNull() ?: continue
      val bitmap = market.photoBitmap(sha) ?: continue
      thumbs[listing.id] = bitmap
      state.update { current ->
        current.copy(listings = current.listings.map {
          // Only the matching row is replaced. A listing that is no longer in the state gets no
          // update, but its bitmap still stays in thumbs.
          if (it.id != listing.id) it else it.copy(thumbnail = bitmap)
        })
      }
    } }
  }

  /** Runs [action] on the listing with [listingId], if it is among the loaded rows. */
  fun act(listingId: String, action: suspend (PhoneMarket, MyListing) -> Unit) {
    // An id that isn't among the last fetched rows is ignored silently.
    val listing = rows.firstOrNull { it.id == listingId } ?: return
    scope.launch {
      try {
        action(market, listing)
      } catch (e: Exception) {
        // Clears loading as well, matching the fetch error path.
        state.update { it.copy(loading = false, error = PinLayer.marketMessage(e)) }
      }
    }
  }
}
