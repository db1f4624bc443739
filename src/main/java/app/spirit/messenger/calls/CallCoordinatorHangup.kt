/*
 * Turns a local hangup, a decline of an incoming call, or a mute change into state-machine inputs.
 */
package app.spirit.messenger.calls

/** End the call from this side. */
internal suspend fun CallCoordinator.hangupCall() {
    // The hangup is stamped with the coordinator clock; Decline carries no time.
    run(CallInput.Hangup(clock()))
}

/** Decline the incoming call. */
internal suspend fun CallCoordinator.declineCall() {
    run(CallInput.Decline)
}

/** Feeds a mute change to the state machine. */
internal suspend fun CallCoordinator.muteCall(muted: Boolean) {
    run(CallInput.Mute(muted))
}
