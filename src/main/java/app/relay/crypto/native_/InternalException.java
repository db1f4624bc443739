/*
 * Checked exception that carries only a message, with no cause attached.
 */
package app.relay.crypto.native_;

public final class InternalException extends Exception {
    public InternalException(String message) {
        super(message);
    }
}
