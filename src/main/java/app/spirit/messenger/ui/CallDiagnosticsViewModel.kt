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
import java.util.Locale
import java.util.Date
import java.text.SimpleDateFormat
import app.spirit.ui.screens.conversation.DiagnosticsSectionUi

/**
 * The call quality inspector.
 *
 * [tunedOn] starts from the current tuned setting.
 */
class CallDiagnosticsViewModel(
    val load: suspend () -> List<Map<String, String>>,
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
        scope.launch { refresh() }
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
            Triple("Live connection brought up", "liveMs", " ms"),
            Triple("Relay answered", "relayMs", " ms"),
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

internal suspend fun CallDiagnosticsViewModel.refresh() {
    val target = state
    val calls = load()
    val sections = calls.mapIndexed { index, call ->
        val row = HashMap(call)
        if (row["udp"] != null) {
            // Route counts read as udp / tcp / tls, with a missing count shown as 0. For example,
            // udp=3, tls=1 becomes "3 / 0 / 1".
            row["routes"] = "${row["udp"]} / ${row["tcp"] ?: 0} / ${row["tls"] ?: 0}"
        }
        if (row["rttAvg"] != null) {
            row["rtt"] = "${row["rttAvg"]} / ${row["rttMax"] ?: "?"}"
        }
        if (row["jitterAvg"] != null) {
            row["jitter"] = "${row["jitterAvg"]} / ${row["jitterMax"] ?: "?"}"
        }
        if (row["sendKbps"] != null || row["recvKbps"] != null) {
            row["kbps"] = "${row["sendKbps"] ?: "?"} / ${row["recvKbps"] ?: "?"}"
        }
        if (row["protocol"] != null) {
            val port = row["port"]
            // The protocol is upper-cased and the port is appended when present. For example,
            // "udp" with port 5000 becomes "UDP port 5000".
            row["via"] = row["protocol"]!!.uppercase(Locale.ROOT) + (if (port != null) " port $port" else "")
        }
        // Any role other than "callee", including a missing one, is shown as outgoing.
        val direction = if (row["role"] == "callee") "incoming" else "outgoing"
        // "at" is read as epoch milliseconds. A missing or non-numeric value shows "?".
        val at = row["at"]?.toLongOrNull()?.let { SimpleDateFormat("d MMM, HH:mm", Locale.UK).format(Date(it)) } ?: "?"
        val title = "Call ${index + 1} \u00b7 $at \u00b7 $direction"
        // ROWS decides which keys appear and in what order. Keys with no value in this row are
        // left out.
        val rows = CallDiagnosticsViewModel.ROWS.mapNotNull { (label, key, suffix) ->
            row[key]?.let { label to it + suffix }
        }
        DiagnosticsSectionUi(title, rows)
    }
    target.value = DeliveryDiagnosticsUi(sections = sections, loading = false)
}
