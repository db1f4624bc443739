/*
 * Two constants, INCOMING and OUTGOING.
 */
package app.relay.storage;

/** A conversation request this device received or sent. */
public enum RequestDirection {
    INCOMING, OUTGOING
}
