/*
 * Checked exception whose only content is the given message text.
 */
package app.spirit.identity;

/**
 * The server answered, but not like we understand.
 */
public final class IdentityProtocolException extends Exception {
    public IdentityProtocolException(String s) {
        super(s);
    }
}
