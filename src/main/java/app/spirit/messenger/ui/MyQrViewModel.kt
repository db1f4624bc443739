/*
 * Fetches my pin link and turns it into QR modules for the My QR screen. load runs once at
 * creation and can be called again to retry, clearing any earlier error before the new attempt.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.crypto.PinLayer
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.pinSimple
import app.spirit.ui.screens.contacts.MyQrUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The My QR screen's ViewModel: my pin, encoded through [QrCodes]. */
class MyQrViewModel(private val accounts: Messenger, private val contacts: Messenger) : ViewModel() {
  private val encode: (String) -> List<BooleanArray> = QrCodes::modules
  private val scope = viewModelScope
  val state = MutableStateFlow(MyQrUiState("", null, null))

  init { load() }

  fun load() {
    // Only the error is reset, so the last link and modules stay on screen until a new fetch
    // replaces them.
    state.update { it.copy(error = null) }
    scope.launch {
      try {
        val link = accounts.pinSimple().link
        state.update { it.copy(username = link.split(':')[1], modules = encode(link)) }
      } catch (e: Exception) {
        state.update { it.copy(error = PinLayer.marketMessage(e)) }
      }
    }
  }

}
