/*
 * Enum of four constants: NoRecord, Restarted, Expired and Failed.
 */
package app.relay.storage;

/** Why the Pin gate is required. */
public enum BiometricPolicy$PinReason {
    NoRecord,
    Restarted,
    Expired,
    Failed
}
