/*
 * Route content for the orders hub (0), its disputes variant (1) and the seller's own listings
 * (2, the constructor that takes the market first). The hub opens an order's page from a row; the
 * listings page pauses, resumes and archives a listing through the market's seller actions.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import app.spirit.identity.MyListing
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.ui.screens.services.MyListingsActions
import app.spirit.ui.screens.services.MyListingsScreen
import app.spirit.ui.screens.services.OrdersHubScreen

class ServicesRoutesLambda9(
    val orders: PhoneOrders?,
    val listings: PhoneMarket,
    val nav: NavHostController,
    val id: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /** Listings constructor: the market first, and orders that may be missing. */
    constructor(listings: PhoneMarket, nav: NavHostController, orders: PhoneOrders?) : this(orders, listings, nav, 2)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        content()
        return Unit
    }

    @Composable private fun content() {
        if (id == 2) return myListings()
        val vm = viewModel(key = "orders-hub-$id") { OrdersHubViewModel(orders!!, { listings.stored() != null }, id == 1) }
        val ui by vm.state.collectAsState()
        OrdersHubScreen(ui, { row -> nav.navigate("services/order/" + row.id) }, { nav.popBackStack() })
    }

    @Composable private fun myListings() {
        val vm = viewModel { MyListingsViewModel(listings) }
        val ui by vm.state.collectAsState()
        fun operation(name: String) = { listingId: String -> vm.act(listingId) { market, listing -> act(market, listing, name) } }
        MyListingsScreen(ui, MyListingsActions({ nav.popBackStack(); Unit }, { nav.navigate("services/edit/new") }, { listingId: String -> nav.navigate("services/edit/$listingId") },
            operation("pause"), operation("resume"), operation("archive"), { nav.navigate("services/category-request") }, { nav.navigate("services/rules") }, { nav.navigate("services/dashboard") }))
    }

    /** One seller action on [listing], signed with this phone's shop key, at the listing's current version; then the change is told. */
    private suspend fun act(market: PhoneMarket, listing: MyListing, operation: String) {
        market.asSeller { client, shop, stored -> client.action(shop, stored, listing.id, operation, mapOf("rowVersion" to listing.rowVersion)) }
        // The shop's list reloads on a change, so the row shows its new state.
        market.changes.value += 1
    }
}
