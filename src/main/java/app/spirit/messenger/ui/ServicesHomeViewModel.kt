/*
 * Loads the marketplace policy, shop status and listings from the repository, then
 * rebuilds the card list in state when a load finishes, the query changes or the repository
 * reports a change. load() fills policy and everything, and show() is the one place that turns
 * everything, plus the state's query, selected group and sort, into result cards. show() returns
 * early until policy is set, so any call before the first load succeeds draws nothing. After each
 * draw, photo thumbnails are requested and patched into the matching cards as they arrive, and
 * thumbs and asked persist across draws.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.crypto.PinLayer
import app.spirit.identity.MarketListing
import app.spirit.identity.MarketPolicy
import app.spirit.identity.MarketSearch
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.allListings
import app.spirit.messenger.data.listings
import app.spirit.messenger.data.shop
import app.spirit.identity.words
import app.spirit.messenger.data.MarketUnavailableException
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.syncOrders
import app.spirit.ui.screens.services.ListingCardUi
import app.spirit.ui.screens.services.MarketSort
import app.spirit.ui.screens.services.ServiceGroupUi
import app.spirit.ui.screens.services.ServicesHomeState
import app.spirit.ui.screens.services.ghs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.HashMap
import java.util.HashSet

/**
 * The marketplace browser: loads the policy and the listings, filters them
 * by query, group and sort, and maps what is left into cards.
 */
class ServicesHomeViewModel(
    internal val market: PhoneMarket, orders: PhoneOrders?,
) : ViewModel() {

    internal val scope = viewModelScope

    /**
     * Set only by load; onQuery and show read null as the first load not having finished.
     */
    var policy: MarketPolicy? = null
    private var everything: List<MarketListing>? = null  // every listing, once fetched.

    val state = MutableStateFlow(
        ServicesHomeState(
            true, false, null, emptyList(), null, "", false, emptyList(),
            false, emptyList(), false, null, false, MarketSort.Newest,
        )
    )

    // One bitmap per photo-bearing card, keyed by listing id.
    private val thumbs = HashMap<String, AndroidImageBitmap>()
    // Ids we have already asked the store for, so a listing is not asked
    // about again on the next pass.
    private val asked = HashSet<String>()

    init {
        // Runs without refresh, so all() takes the single allListings() call instead of the
        // per-group fetch.
        load(false)
        scope.launch { observeChanges() }
        // Order changes update the orders badge: how many orders have news (null, which hides My orders,
        // while there are none), and whether any is disputed.
        if (orders != null) scope.launch {
            orders.changes.collect {
                val all = runCatching { orders.orders() }.getOrNull() ?: return@collect
                state.update { s -> s.copy(ordersAction = all.count { o -> o.unread }.takeIf { all.isNotEmpty() }, hasDisputes = all.any { o -> o.disputed }) }
            }
        }
        // Opening the Store home pulls the order chats, the shop's inboxes and new orders, as the orders hub does.
        if (orders != null) scope.launch { runCatching { orders.syncOrders() } }
    }

    fun load(refresh: Boolean) {
        scope.launch {
            // Clears earlier failure flags first; loading stays true until show() clears it or a
            // catch below does.
            state.update { it.copy(loading = true, updating = false, error = null) }
            try {
                val policy = market.policy(refresh)
                // Must be assigned before all() runs, because loadAll reads the groups from this
                // field.
                this@ServicesHomeViewModel.policy = policy
                val hasShop = market.shop() != null
                state.update {
                    it.copy(
                        groups = policy.groups.map { group -> ServiceGroupUi(group.id, group.name) },
                        hasShop = hasShop,
                    )
                }
                // Dropping the held list is what makes all() fetch again; otherwise it would
                // return the kept copy.
                if (refresh) everything = null
                all(refresh)
                show()
            } catch (e: MarketUnavailableException) {
                state.update { it.copy(loading = false, updating = true) }
            } catch (e: Exception) {
                state.update { it.copy(loading = false, error = PinLayer.marketMessage(e)) }
            }
        }
    }

    /** All listings, fetched once and then kept. */
    suspend fun all(fresh: Boolean): List<MarketListing> {
        // A held list wins whatever fresh says, so fresh only matters after everything has been
        // cleared.
        everything?.let { return it }
        // A fresh list is fetched one call per group, all groups in parallel.
        val all = if (fresh) coroutineScope { loadAll() } else market.allListings()
        everything = all
        return all
    }

    /**
     * With no policy or no groups this yields an empty list. Inside coroutineScope, one failing
     * fetch cancels the rest and the exception reaches load's catch.
     */
    private suspend fun CoroutineScope.loadAll() = (policy?.groups ?: emptyList()).map { group ->
        async { market.listings(group) }
    }.awaitAll().flatten()

    private suspend fun observeChanges() {
        // Each emission redraws from the held list without fetching again.
        market.changes.collect { show() }
    }

    fun onQuery(q: String) {
        state.update { it.copy(query = q) }
        // No policy means the load has not finished; it will call show()
        // and filter by whatever the query is by then.
        if (policy == null) return
        // Filtering runs on the held list; fetch it first if it is missing.
        if (everything != null) show() else scope.launch { loadEverything() }
    }

    /**
     * Sets searching on failure because show() is skipped; on success show() clears it.
     */
    private suspend fun loadEverything() {
        state.update { it.copy(searching = true) }
        try {
            all(false)
        } catch (t: Throwable) {
            state.update { it.copy(error = PinLayer.marketMessage(t), searching = false) }
            return
        }
        show()
    }

    /**
     * Draw what we already have, from everything, filtered by the current
     * query and group and ordered by the current sort.
     */
    fun show() {
        val policy = policy ?: return
        val current = state.value
        var listings = everything ?: emptyList()
        val category = current.selectedGroup
        val query = current.query
        val sort = current.sort
        if (query.isNotBlank()) {
            val entries = MarketSearch(
                listings,
                { policy.category(it.category)?.name },
                { policy.category(it.category)?.group },
            ).entries
            // Duplicates are dropped and at most eight words are scored, for example for "red
            // bike", a title word "red" scores 4 and an other word "bikes" scores 1 by prefix, for
            // a total of 5.
            val words = query.words().distinct().take(8)
            // A non-blank query that yields no words keeps the first 100 entries in search order.
            listings = if (words.isEmpty()) entries.map { it.listing }.take(100)
            else entries.mapNotNull { e ->
                // Every word has to match somewhere; title matches weigh more.
                var score = 0
                for (word in words) score += when {
                    e.title.any { it == word } -> 4
                    e.title.any { it.startsWith(word) } -> 3
                    e.other.any { it == word } -> 2
                    e.other.any { it.startsWith(word) } -> 1
                    else -> return@mapNotNull null
                }
                // Ties in score are ordered by title.
                e to score
            }.sortedWith(
                compareByDescending<Pair<MarketSearch.Entry, Int>> { it.second }
                    .thenBy { it.first.listing.title }
            ).map { it.first.listing }.take(100)
        }
        // The policy's own answer on where a category sits.
        if (category != null) listings = listings.filter { policy.category(it.category)?.group == category }
        // This sort replaces the relevance order, so the search score only decides which 100
        // listings survive. Every sort value other than Newest or Oldest orders by ascending
        // price.
        listings = when (sort) {
            MarketSort.Newest -> listings.sortedByDescending { it.listedDay ?: 0L }
            MarketSort.Oldest -> listings.sortedBy { it.listedDay ?: 0L }
            else -> listings.sortedBy { it.price }
        }
        // Clearing loading and searching here is how both load and loadEverything end. Bitmaps
        // already in thumbs are reused, so loaded photos survive redraws.
        state.update { it.copy(loading = false, searching = false, hasShop = market.shop() != null, results = listings.map { l ->
            ListingCardUi(
                l.id, l.title, l.shop.handle, this.policy?.let { p -> PinLayer.place(p, l) }, l.price.ghs(),
                l.available, thumbs[l.id], l.media.isNotEmpty(),
            )
        }) }
        // Only cards with a photo that is neither loaded nor already asked for.
        val missing = state.value.results.filter { it.photo }.map { it.id }
            .filter { it !in thumbs && asked.add(it) }
        // One picture at a time, in the order the cards show.
        if (missing.isNotEmpty()) scope.launch { for (id in missing) loadThumb(id) }
    }

    /**
     * Uses only the first media reference, and returns without storing anything when the listing
     * is no longer held, has no media or gives no picture. Only the card with the matching id is
     * replaced, and if it is not shown now, the next show() picks the bitmap up from thumbs.
     */
    private suspend fun loadThumb(id: String): Boolean {
        val listing = everything?.firstOrNull { it.id == id } ?: return true
        val ref = listing.media.firstOrNull() ?: return true
        val bmp = PinLayer.cardPicture(market, ref) ?: return true
        thumbs[id] = bmp
        state.update { s -> s.copy(results = s.results.map {
            if (it.id != id) it else it.copy(thumbnail = bmp)
        }) }
        return true
    }

}
