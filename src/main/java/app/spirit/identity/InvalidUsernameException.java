/*
 * Unchecked, since it extends IllegalArgumentException, so callers need not declare it.
 */
package app.spirit.identity;

/**
 * A username that was rejected as invalid.
 */
public final class InvalidUsernameException extends IllegalArgumentException {
    public InvalidUsernameException(String s) {
        super(s);
    }
}
