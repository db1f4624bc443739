/*
 * IOException raised when calling cannot proceed, built either from a message or around an
 * IndexOutOfBoundsException cause.
 */
package app.spirit.messenger.calls;

import java.io.IOException;

public final class CallingUnavailableException extends IOException {
    public CallingUnavailableException(String message) {
        super(message);
    }

    public CallingUnavailableException(IndexOutOfBoundsException e) {
        super("CodedOutputStream was writing to a flat byte array and ran out of space.", e);
    }
}
