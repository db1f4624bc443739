/*
 * Shows the strong-biometric prompt for the cipher a PinGuard holds and reports its outcome.
 */
package app.spirit.messenger.data

import app.relay.storage.PinGuard

interface BiometricPrompter {
    suspend fun authenticate(guard: PinGuard, title: String, subtitle: String): BiometricPromptOutcome
}
