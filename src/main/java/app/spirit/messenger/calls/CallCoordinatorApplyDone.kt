/*
 * Completes asynchronous SDP builds by turning each Result into a CallInput for the coordinator's
 * state machine. Both functions first compare the captured engine by identity, so a result
 * arriving after the engine was replaced does nothing.
 */
package app.spirit.messenger.calls

import app.spirit.calls.AudioCallEngine
import app.spirit.calls.WebRtcAudioEngine

/** Finish the restart build and feed the result to the state machine.
 *  A result for a replaced engine or another call is dropped. */
internal suspend fun CallCoordinator.applyRestart(
    eng: AudioCallEngine,
    call: String?,
    r: Result<String>,
) {
    // The call id must also still match, because the machine may have moved on to another call.
    if (engine !== eng || machine.state.callId != call) return
    if (r.isSuccess) {
        run(CallInput.RestartReady(r.getOrThrow()))
    } else {
        run(CallInput.MediaFailed)
    }
}

/** Finish an offer or answer build and feed it to the state machine.
 *  A result for a replaced engine is dropped. */
internal suspend fun CallCoordinator.applyOffer(eng: AudioCallEngine, call: String?, r: Result<String>) {
    if (engine !== eng) return
    // Gather metrics are recorded before the outcome is checked, so failed builds keep them too.
    metrics?.gather = (eng as WebRtcAudioEngine).lastReport
    if (r.isSuccess) {
        val sdp = r.getOrThrow()
        // A null call means this side placed the call, so the SDP is an offer; otherwise it
        // answers that call.
        val input = if (call == null) {
            CallInput.OfferReady(clock(), sdp, wallClock())
        } else {
            CallInput.AnswerReady(clock(), sdp)
        }
        run(input)
    } else {
        run(CallInput.Problem(CallEnd.Failed, clock()))
    }
}
