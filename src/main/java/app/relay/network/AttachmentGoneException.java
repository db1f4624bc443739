/*
 * Checked exception that carries only a message, for an attachment that is gone.
 */
package app.relay.network;

public final class AttachmentGoneException extends Exception {

    public AttachmentGoneException(String message) {
        super(message);
    }
}
