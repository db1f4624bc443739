/*
 * Loads incoming and outgoing contact requests through the contacts messenger into a private state
 * flow and runs user actions on the view model's scope. Each request summary is converted to its
 * screen form, with each summary kind mapped to the screen kind of the same name. Loading starts
 * once when the view model is built, and reload can be called again later.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.enabled
import app.spirit.messenger.data.requests
import app.spirit.ui.screens.contacts.RequestKind
import app.spirit.ui.screens.contacts.RequestUi
import app.spirit.ui.screens.contacts.RequestsUiState

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The incoming and outgoing contact requests, with the optional privacy mode. */
internal class RequestsViewModel(
    internal val contacts: Messenger,
    private val privacy: Messenger?,
) : ViewModel() {
    private val scope = viewModelScope
    /**
     * Starts with no requests. Reload replaces only the requests and privacy fields, so the
     * message set by act survives a reload.
     */
    internal val state = MutableStateFlow(RequestsUiState(emptyList(), null, null, false, null))
    internal val error = MutableStateFlow<Throwable?>(null)

    init {
        scope.launch {
            try {
                reload()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e
            }
        }
    }

    suspend fun reload() {
        val requests = contacts.work { contacts.requests() }.map { summary ->
            val kind = when (summary.kind) {
                app.spirit.messenger.data.RequestKind.IncomingVerified -> RequestKind.IncomingVerified
                app.spirit.messenger.data.RequestKind.IncomingDeferred -> RequestKind.IncomingDeferred
                app.spirit.messenger.data.RequestKind.IncomingRejected -> RequestKind.IncomingRejected
                app.spirit.messenger.data.RequestKind.OutgoingWaiting -> RequestKind.OutgoingWaiting
                app.spirit.messenger.data.RequestKind.OutgoingDeclined -> RequestKind.OutgoingDeclined
            }
            RequestUi(summary.requestId, summary.username, kind)
        }
        // Stays null when no privacy messenger was given, so the state can tell an absent privacy
        // mode from one that is switched off.
        val privacyOn = privacy?.let { it.work { enabled(it) } }
        state.update { it.copy(items = requests, muted = privacyOn) }
    }

    /**
     * The message is stored before the block is launched, so the state shows it while the block is
     * still running. Act returns without waiting for the block to finish.
     */
    fun act(message: String?, block: suspend () -> Unit) {
        state.update { it.copy(busyId = message) }
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = e
                state.update { it.copy(busyId = null) }
            }
        }
    }
}
