/*
 * Whether a message is outgoing or incoming.
 */
package app.relay.storage;

public enum MessageDirection {
    OUTGOING, INCOMING
}
