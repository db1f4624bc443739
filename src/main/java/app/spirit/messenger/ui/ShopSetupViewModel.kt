/*
 * The shop setup form: handle, name and bio. ScanRouteAction 21 checks the form and starts
 * submit, which opens the shop on the market and leaves the screen; a refusal is shown as the
 * form's error.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.PhoneMarket
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.createShop
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.services.ShopSetupUi
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ShopSetupViewModel(
    val market: PhoneMarket,
    private val onDone: () -> Boolean,
) : ViewModel() {
    val scope = viewModelScope
    val state = MutableStateFlow(ShopSetupUi("", "", "", false, null))

    /** The phone's orders, which publish the new shop's chat so buyers can order at once; null without orders. */
    var orders: PhoneOrders? = null

    suspend fun submit(value: ShopSetupUi) {
        try {
            market.createShop(value.handle, value.name.trim(), value.bio.trim())
            // Best effort: a later orders sync publishes the chat if this fails.
            orders?.let { runCatching { it.ensureShopChat(); it.publishShopChat() } }
            state.update { it.copy(busy = false) }
            onDone()
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserFacingException) {
            state.update { it.copy(busy = false, error = e.message) }
        } catch (e: IOException) {
            state.update { it.copy(busy = false, error = "Couldn't reach the market. Check your connection and try again.") }
        } catch (e: Exception) {
            state.update { it.copy(busy = false, error = "The shop couldn't be opened. Try another handle.") }
        }
    }
}
