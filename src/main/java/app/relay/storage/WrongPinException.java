/*
 * Checked exception with a fixed message for a rejected PIN.
 */
package app.relay.storage;

/** Thrown when the entered PIN is wrong. */
public final class WrongPinException extends Exception {
	public WrongPinException() {
		super("wrong PIN");
	}
}
