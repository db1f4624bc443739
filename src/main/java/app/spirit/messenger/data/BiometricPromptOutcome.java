/*
 * Marker interface with no methods, implemented by Cancelled, Failed and Succeeded.
 */
package app.spirit.messenger.data;

public interface BiometricPromptOutcome {
}
