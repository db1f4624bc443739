/*
 * Enum of six incoming states, from RECEIVED to NOTE.
 */
package app.relay.storage;

public enum IncomingState {
    RECEIVED, STORED, ACKED, DECRYPTED, DISPLAYED, NOTE
}
