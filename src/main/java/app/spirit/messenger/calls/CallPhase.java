/*
 * Ordered stages of a call, from Idle through ringing and connecting to Ended.
 */
package app.spirit.messenger.calls;

/**
 * Where a call is in its life, as far as the local user can tell.
 */
public enum CallPhase {
    Idle,
    OutgoingPreparing,
    OutgoingRinging,
    IncomingRinging,
    Accepting,
    Connecting,
    Connected,
    Reconnecting,
    Ended
}
