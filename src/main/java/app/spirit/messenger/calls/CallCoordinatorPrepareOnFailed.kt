/*
 * Forwards media events from the audio engine into the coordinator's state machine as CallInput
 * values, stamping connect and disconnect events with clock().
 */
package app.spirit.messenger.calls

import app.spirit.calls.AudioCallEngine

internal suspend fun CallCoordinator.onMediaFailed(engine: AudioCallEngine) {
    // Identity comparison drops late callbacks from an engine that is no longer the coordinator's
    // current one.
    if (this.engine !== engine) return
    run(CallInput.MediaFailed)
}

internal suspend fun CallCoordinator.onMediaConnected(engine: AudioCallEngine) {
    if (this.engine !== engine) return
    val id = machine.state.callId ?: return
    // The connection is marked active only when it belongs to the same call id.
    SpiritConnection.current?.takeIf { it.callId == id }?.setActive()
    run(CallInput.MediaConnected(clock()))
}

internal suspend fun CallCoordinator.onMediaDisconnected(engine: AudioCallEngine) {
    if (this.engine !== engine) return
    run(CallInput.MediaDisconnected(clock()))
}
