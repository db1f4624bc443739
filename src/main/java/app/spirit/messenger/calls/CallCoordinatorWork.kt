/*
 * The coordinator's work with the messenger and the engine: unringing a call's invites, posting the
 * call note, saving diagnostics, ending the call on the engine's end or failure, polling stats and
 * ticking the machine every second. (R8 had merged these into the helper files AppSessionRefresh.kt
 * and BuyViewModel2.kt.)
 */
package app.spirit.messenger.calls

import app.spirit.calls.AudioCallEngine
import app.spirit.calls.WebRtcAudioEngine
import app.spirit.identity.ContactMessage
import app.spirit.messenger.data.OrderRules
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.webrtc.RTCStatsReport

internal suspend fun MessengerCalls.unring(effect: CallEffect.Unring) {
    // Unring errors are dropped, and nothing here tries again.
    runCatching { OrderRules.unringCall(messenger, effect.contactId, effect.envelopeIds) }
}

internal suspend fun MessengerCalls.postCallNote(effect: CallEffect.Note) {
    runCatching {
        val contactId = effect.contactId
        // The note text comes from the note kind and the call duration, and is then added inside
        // the messenger's work block. Any failure discards the note.
        val text = CallCoordinator.noteText(effect.note, effect.durationMs)
        val messenger = messenger
        messenger.work { messenger.addCallNote(contactId, text) }
    }
}

internal suspend fun CallCoordinator.saveCallStats(calls: MessengerCalls, stats: LinkedHashMap<String, String>) {
    try {
        val messenger = calls.messenger
        // Stats go to keep only when this write throws.
        messenger.work { messenger.recordCallStats(stats) }
    } catch (e: Exception) {
        // The stats couldn't be stored, so the coordinator holds on to them
        keep(stats)
    }
}

internal suspend fun CallCoordinator.onEngineState(engine: AudioCallEngine, event: String) {
    val state = machine.state
    val callId = state.callId
    val contactId = state.contactId
    // Only the engine the coordinator currently owns can end the call, and only while the machine
    // has both a call id and a contact. Events from a replaced engine, and events other than "end"
    // or "failed", are ignored.
    if (this.engine === engine && callId != null && contactId != null && (event == "end" || event == "failed")) {
        // The end is fed to run as a Remote input stamped with both clocks. Its failed flag is
        // true only for "failed".
        val remote = CallInput.Remote(
            contactId,
            ContactMessage.CallEnd(callId, id(), event == "failed"),
            clock(),
            wallClock(),
        )
        run(remote)
    }
}

internal suspend fun CoroutineScope.pollCallStats(coordinator: CallCoordinator, engine: AudioCallEngine) {
    while (isActive) {
        // The loop exits as soon as the coordinator switches to another engine, so stats never go
        // to a call that is no longer current.
        if (coordinator.engine !== engine) break
        val onStats: (RTCStatsReport?) -> Unit = { report -> coordinator.onStats(engine, report) }
        // This cast throws if the engine is not a WebRtcAudioEngine.
        val pc = (engine as WebRtcAudioEngine).pc
        // When no peer connection exists yet, a null report is still delivered, so the coordinator
        // sees one sample per tick.
        if (pc == null) {
            onStats(null)
        } else {
            pc.getStats { report -> onStats(report) }
        }
        // Sample often until the first audio arrives, then less often
        delay(if (coordinator.metrics?.stats?.firstAudioAtMs == null) 250L else 2000L)
    }
}

/** Feeds the coordinator a clock tick every second while [scope] is active. */
internal suspend fun CallCoordinator.tickEverySecond(scope: CoroutineScope) {
    while (scope.isActive) {
        // The delay comes before the tick, so the first Tick is sent one second after the call,
        // not at once.
        delay(1000L)
        // Each tick carries the current clock() reading, so the coordinator gets actual times
        // rather than a count of seconds.
        run(CallInput.Tick(clock()))
    }
}
