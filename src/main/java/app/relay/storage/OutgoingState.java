/*
 * Three outgoing states: encrypted, submitted and accepted by relay.
 */
package app.relay.storage;

public enum OutgoingState {
    ENCRYPTED, SUBMITTED, ACCEPTED_BY_RELAY
}
