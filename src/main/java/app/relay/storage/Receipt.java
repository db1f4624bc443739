/*
 * Two receipt kinds: delivered and read.
 */
package app.relay.storage;

public enum Receipt {
    DELIVERED, READ
}
