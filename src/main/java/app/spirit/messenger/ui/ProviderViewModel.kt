/*
 * Holds the UI state of one shop page and the helpers its background work uses. A MessengerWork
 * block is launched in viewModelScope during construction, so it is cancelled when the model is
 * cleared.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.LoadTimeline
import app.spirit.messenger.data.MarketRepository
import app.spirit.messenger.data.MessengerWork
import app.spirit.ui.screens.services.ProviderUi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

import okhttp3.ConnectionPool

/** State for a single shop's page; its work starts as soon as the model is created. */
class ProviderViewModel (
    val market: MarketRepository,
    val shopId: String,
) : ViewModel() {

    val scope = viewModelScope
    val state = MutableStateFlow(ProviderUi())

    val loader = ConnectionPool(1)

    /**
     * Timed with elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes.
     */
    val timeline = LoadTimeline("shop", ProviderViewModelElapsed as () -> Any?)

    val thumbs = HashMap<Any?, Any?>()

    val asked = HashSet<String>()

    /**
     * Placed after the fields so they are initialised before the launched block, which receives
     * this, can read them.
     */
    init {
        scope.launch(block = MessengerWork(this, null))
    }
}
