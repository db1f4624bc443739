/*
 * Route content for four market pages that need only the market and the services controller:
 * asking for a new category (0), setting up a shop (1), a provider's shop page (2, the route's id
 * is the shop) and a listing's video (3, the route's sha is the media hash). The shop setup is
 * also handed the orders, which publish the new shop's chat.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.ui.components.SpiritEmptyState
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.services.CategoryRequestActions
import app.spirit.ui.screens.services.CategoryRequestScreen
import app.spirit.ui.screens.services.ListingCardUi
import app.spirit.ui.screens.services.ProviderScreen
import app.spirit.ui.screens.services.ShopSetupActions
import app.spirit.ui.screens.services.ShopSetupScreen
import kotlinx.coroutines.flow.update

class ServicesRoutesLambda7(
    val listings: PhoneMarket,
    val nav: NavHostController,
    val id: Int,
    val orders: PhoneOrders? = null,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        content(p2 as NavBackStackEntry)
        return Unit
    }

    @Suppress("UNCHECKED_CAST")
    @Composable private fun content(entry: NavBackStackEntry) {
        val back = { nav.popBackStack(); Unit }
        when (id) {
            0 -> {
                val vm = viewModel { CategoryRequestViewModel(listings) }
                val state = vm.state
                val ui by state.collectAsState()
                CategoryRequestScreen(ui, CategoryRequestActions(back, { v -> state.update { it.copy(name = v, error = null) } }, { v -> state.update { it.copy(description = v, error = null) } },
                    { v -> state.update { it.copy(expected = v, error = null) } }, { v -> state.update { it.copy(reason = v, error = null) } },
                    { ScanRouteAction(0, vm, CategoryRequestViewModel::class.java, "onSend", "onSend()V", 0, 5)() }))
            }
            1 -> {
                val vm = viewModel { (PinChooserLambda6(listings, nav, 14.toByte())(this) as ShopSetupViewModel).also { it.orders = orders } }
                val ui by vm.state.collectAsState()
                ShopSetupScreen(ui, ShopSetupActions(back, { v -> vm.state.update { it.copy(handle = v, error = null) } }, { v -> vm.state.update { it.copy(name = v, error = null) } },
                    { v -> vm.state.update { it.copy(bio = v, error = null) } }, { ScanRouteAction(0, vm, ShopSetupViewModel::class.java, "onCreate", "onCreate()V", 0, 21)() }))
            }
            2 -> {
                val shopId = entry.arguments?.getString("id").orEmpty()
                val vm = viewModel(key = "provider-$shopId") { ProviderViewModel(listings, shopId) }
                val ui by vm.state.collectAsState()
                ProviderScreen(ui, back, { listing -> nav.navigate("services/listing/" + ((listing as? ListingCardUi)?.id ?: listing)) })
            }
            else -> {
                val sha = entry.arguments?.getString("sha").orEmpty()
                // The video is fetched by its hash; until it arrives only the top bar shows, and a failed fetch offers a retry.
                var bytes by remember(sha) { mutableStateOf<ByteArray?>(null) }
                var failed by remember(sha) { mutableStateOf(false) }
                var attempt by remember(sha) { mutableStateOf(0) }
                LaunchedEffect(sha, attempt) {
                    failed = false
                    bytes = runCatching { listings.io { listings.client.photo(sha) } }.getOrNull()
                    failed = bytes == null
                }
                SpiritScreen(topBar = { SpiritTopBar("Video", onBack = back) }) {
                    bytes?.let { GalleryVideoPlayer(it, Modifier.fillMaxSize()) }
                    if (failed) SpiritEmptyState("Couldn't play it", "Check your connection and try again.", icon = SpiritIconPaths.Play, actionLabel = "Try again", onAction = { attempt++ })
                }
            }
        }
    }
}
