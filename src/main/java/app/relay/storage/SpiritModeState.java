/*
 * Five states: the four PrivacyState values plus PAUSED.
 */
package app.relay.storage;

public enum SpiritModeState {
    OFF, REQUESTED, ACTIVE, DISABLE_REQUESTED, PAUSED
}
