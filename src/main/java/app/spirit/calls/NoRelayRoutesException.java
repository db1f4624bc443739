/*
 * Unchecked exception, since it extends IllegalStateException, for when no relay route is left.
 */
package app.spirit.calls;

public final class NoRelayRoutesException extends IllegalStateException {
	public NoRelayRoutesException(final String message) {
		super(message);
	}

	public NoRelayRoutesException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
