/*
 * Backs a call diagnostics screen. When the view model is created, it loads a
 * DeliveryDiagnosticsUi through the injected load function and stores it in state. It also seeds
 * tunedOn from tuned(). The reset and setTuned functions are kept as properties for callers. ROWS
 * pairs each display label with the key of a reading and the unit to append to it.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The call quality inspector.
 *
 * [tunedOn] starts from the current tuned setting.
 */
class CallDiagnosticsViewModel(
    val load: suspend () -> DeliveryDiagnosticsUi,
    val reset: suspend () -> Unit,
    val tuned: () -> Boolean,
    val setTuned: (Boolean) -> Unit,
) : ViewModel() {
    /**
     * This is the same scope as viewModelScope, so work launched on it ends when the view model is
     * cleared.
     */
    val scope: CoroutineScope = viewModelScope
    /**
     * Holds a default-constructed DeliveryDiagnosticsUi until the load launched in init completes
     * and replaces it.
     */
    val state = MutableStateFlow(DeliveryDiagnosticsUi())
    /**
     * tuned() is read only once, at construction, so this flow keeps that snapshot until something
     * writes to it; calling setTuned does not update it in this code.
     */
    val tunedOn = MutableStateFlow(tuned())

    init {
        // The load runs asynchronously, so state can still hold the default value when the view
        // model is first observed.
        scope.launch { state.value = load() }
    }

    /**
     * Units carry their own leading space, so value and unit can be joined directly. An empty unit
     * means the value is shown with nothing after it.
     */
    companion object {
        /** Each row: the label shown, the key of the reading, and the unit appended to its value. */
        val ROWS: List<Triple<String, String, String>> = listOf(
            Triple("Ended", "end", ""),
            Triple("Ended while", "endPhase", ""),
            Triple("Ended by", "endedBy", ""),
            Triple("Tuned call setup", "tuned", ""),
            Triple("Spirit locked during setup", "lockedInSetup", ""),
            Triple("Live connection for this chat", "callSocket", ""),
            Triple("Call token", "tokenMs", " ms"),
            Triple("TURN credential", "turnMs", " ms"),
            Triple("Cloudflare location", "turnRegion", ""),
            Triple("Call engine ready before gathering", "warmMs", " ms"),
            Triple("Gathering relay routes", "gatherMs", " ms"),
            Triple("Gathering ended", "gather", ""),
            Triple("Gathering retries (no route found)", "gatherRetries", ""),
            Triple("Relay routes UDP / TCP / TLS", "routes", ""),
            Triple("TURN error codes", "turnErrors", ""),
            Triple("Invite to answer (includes ringing)", "waitAnswerMs", " ms"),
            Triple("Accept to answer sent", "acceptToAnswerMs", " ms"),
            Triple("Answer to connected", "connectMs", " ms"),
            Triple("To first audio", "firstAudioMs", " ms"),
            Triple("Round trip average / worst", "rtt", " ms"),
            Triple("Jitter average / worst", "jitter", " ms"),
            Triple("Packets lost", "lossPct", " %"),
            Triple("Sent / received", "kbps", " kbit/s"),
            Triple("Relay reached over", "via", ""),
            Triple("CPU (one core)", "cpuPct", " %"),
            Triple("Connected for", "connectedS", " s"),
            Triple("Readings", "samples", ""),
        )
    }
}
