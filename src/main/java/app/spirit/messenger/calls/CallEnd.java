/*
 * Names every way a call can finish, from a hangup on either side to failures and a denied
 * microphone.
 */
package app.spirit.messenger.calls;

public enum CallEnd {
    Hangup,
    RemoteHangup,
    Declined,
    NoAnswer,
    Unavailable,
    Cancelled,
    Missed,
    Failed,
    ConnectionLost,
    MicDenied,
    CallingUnavailable
}
