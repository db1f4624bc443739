/*
 * The call events that are recorded as notes, by direction and outcome.
 */
package app.spirit.messenger.calls;

/**
 * The kinds of call event that are noted.
 */
public enum CallNote {
    Outgoing,
    Incoming,
    Missed,
    Declined,
    Cancelled,
    NoAnswer,
    Unavailable,
    Failed
}
