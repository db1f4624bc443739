/*
 * Checked exception with a fixed message and no parameters.
 */
package app.relay.storage;

public final class SpiritKeyInvalidatedException extends Exception {
    public SpiritKeyInvalidatedException() { super("spirit key invalidated"); }
}
