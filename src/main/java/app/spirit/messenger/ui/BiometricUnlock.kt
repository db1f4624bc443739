/*
 * One biometric unlock attempt for the unlock screen: asks the session whether biometrics may be
 * offered, shows the strong prompt for the stored key's cipher and opens the session with it.
 * A reason to ask for the PIN first, or a prompt that fails, refreshes the screen's hint.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BiometricOffer
import app.spirit.messenger.data.BiometricPromptOutcome
import app.spirit.messenger.data.BiometricPrompter
import app.spirit.ui.screens.onboarding.PinUnlockUiState
import kotlinx.coroutines.flow.update

internal suspend fun promptBiometric(
    session: AppSession,
    prompter: BiometricPrompter,
    onChanged: () -> Unit,
    onClear: () -> Unit,
    onResult: (String?) -> Unit,
    update: ((PinUnlockUiState) -> PinUnlockUiState) -> Unit,
) {
    val offer = session.biometricOffer()
    if (offer !is BiometricOffer.Prompt) {
        // PinFirst or None: the hint explains why the PIN is needed.
        onChanged()
        return
    }
    onClear()
    val outcome = prompter.authenticate(offer.ticket, "Unlock Spirit", "Use your fingerprint or face")
    if (outcome !is BiometricPromptOutcome.Succeeded) {
        // "Use PIN" leaves the screen as it was; a failed prompt says so.
        onResult(if (outcome is BiometricPromptOutcome.Cancelled) null else "Fingerprint or face didn't work. Enter your PIN.")
        onChanged()
        return
    }
    update { it.copy(busy = true) }
    val opened = session.unlockBiometric(offer.ticket)
    update { it.copy(busy = false) }
    onResult(if (opened) null else "Enter your PIN to use fingerprint or face again.")
    if (!opened) onChanged()
}

/**
 * The biometric setting's warning step confirmed: the strong prompt for the setup's enrolment
 * cipher, then the keys the PIN unlocked are stored under it. "Use PIN" leaves the warning up; a
 * failed prompt or store ends the setup with an error.
 */
internal suspend fun confirmBiometricSetup(settings: BiometricSettingsViewModel, prompter: BiometricPrompter) {
    val ticket = settings.ticket ?: return
    settings.state.update { it?.copy(busy = true) }
    val outcome = prompter.authenticate(ticket, "Turn on fingerprint or face unlock", "Use your fingerprint or face")
    if (outcome is BiometricPromptOutcome.Cancelled) {
        settings.state.update { it?.copy(busy = false) }
        return
    }
    val done = outcome is BiometricPromptOutcome.Succeeded && settings.lock.finishBiometricSetup(ticket)
    settings.onDismiss()
    if (!done) settings.state.update { it?.copy(error = "Fingerprint or face unlock couldn't be turned on.") }
    settings.refresh()
}
