/*
 * Checked exception carrying only a message, for biometric invalidation.
 */
package app.relay.storage;

public final class BiometricInvalidatedException extends Exception {
    public BiometricInvalidatedException(String message) { super(message); }
}
