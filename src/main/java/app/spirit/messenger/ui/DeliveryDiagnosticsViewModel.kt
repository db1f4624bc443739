/*
 * Holds delivery diagnostics in a state flow that the injected load function fills once on
 * creation; reset and both background functions are only stored here.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.ui.screens.conversation.DeliveryDiagnosticsUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import app.spirit.messenger.data.DeliveryDiagnostics
import java.util.Locale
import java.util.Date
import java.text.SimpleDateFormat
import app.spirit.messenger.data.DeliveryCounter
import app.spirit.ui.screens.conversation.DiagnosticsSectionUi

class DeliveryDiagnosticsViewModel(
    val load: suspend () -> DeliveryDiagnostics,
    val reset: suspend () -> Unit,
    val background: () -> BackgroundCounts,
    val resetBackground: () -> Unit,
) : ViewModel() {
    /**
     * Coroutines launched here are cancelled when the view model is cleared.
     */
    val scope: CoroutineScope = viewModelScope
    /**
     * Observers see the default value until the first load returns.
     */
    val state = MutableStateFlow(DeliveryDiagnosticsUi())

    init {
        // Initial load as soon as the view model is created.
        scope.launch { refresh() }
    }

    companion object
}

internal suspend fun DeliveryDiagnosticsViewModel.refresh() {
    val target = state
    val diagnostics = load()
    val counts = background()
    // The last error shows its code followed by a comma and the formatted time, or "none" when
    // there is no code.
    val lastError = diagnostics.lastErrorCode?.let { it + ", " + formatStamp(diagnostics.lastErrorAt) } ?: "none"
    // Counters follow the DeliveryCounter entries order, and a counter with no recorded value
    // shows 0.
    val openRows = DeliveryCounter.entries.map { it.label to (diagnostics.counts[it] ?: 0L).toString() } + listOf(
        "Waiting to be processed" to diagnostics.waiting.toString(),
        "Ours not yet accepted by the relay" to diagnostics.unsent.toString(),
        "Last check" to formatStamp(diagnostics.lastSyncAt),
        "Last error" to lastError,
    )
    val open = DiagnosticsSectionUi("While Spirit is open", openRows)
    // A check time of zero or less shows "never". Otherwise the outcome is appended in brackets,
    // and "?" stands in when it is missing.
    val lastCheck = if (counts.lastCheckAt > 0L) {
        formatStamp(counts.lastCheckAt) + " (" + (counts.lastOutcome ?: "?") + ")"
    } else {
        "never"
    }
    val locked = DiagnosticsSectionUi(
        "While Spirit is locked",
        listOf(
            "Background checks" to counts.checks.toString(),
            "\"New message\" notifications" to counts.notified.toString(),
            "Last notification" to formatStamp(counts.lastNotifiedAt),
            "Last check" to lastCheck,
        ),
    )
    target.value = DeliveryDiagnosticsUi(sections = listOfNotNull(open, locked), loading = false)
}

private fun formatStamp(at: Long): String =
    if (at <= 0L) "never" else SimpleDateFormat("d MMM, HH:mm:ss", Locale.UK).format(Date(at))
