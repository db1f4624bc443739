/*
 * Checked exception reporting that a sealed record could not be opened.
 */
package app.relay.storage;

/** A sealed record wouldn't open. */
public final class SpiritRecordException extends Exception {
	public SpiritRecordException() {
		this(0);
	}

	public SpiritRecordException(final int reason) {
		super("spirit record did not open");
	}

	public SpiritRecordException(final String message) {
		super(message);
	}
}
