/*
 * Six call screen phases, from Outgoing at ordinal 0 to Ended last.
 */
package app.spirit.ui.screens.conversation;

/** Presentation phase of the call screen. */
public enum CallScreenPhase {
    Outgoing,
    Incoming,
    Connecting,
    Connected,
    Reconnecting,
    Ended;
}
