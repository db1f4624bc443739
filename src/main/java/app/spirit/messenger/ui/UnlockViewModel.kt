/*
 * Drives the PIN unlock screen's state. On creation it reads the current lockout wait from the
 * session guard, starts a countdown for it, and works out whether biometric unlock may be offered.
 * refreshBiometric compares the stored biometric record with the boot count and the time since
 * boot to find why the PIN is needed, and writes the matching text and hint into the single state
 * flow. onBiometric runs one prompt at a time and calls refreshBiometric again when the prompt
 * reports a change.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.storage.BiometricPolicy
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BiometricPrompter
import app.spirit.ui.screens.onboarding.PinUnlockUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State of the PIN unlock screen: the countdown after too many wrong PINs and
 * whether fingerprint or face unlock can be offered.
 */
class UnlockViewModel(
    val lock: AppSession,
    private val biometric: AppSession?,
) : ViewModel() {
    /**
     * Held as a function so each countdown tick reads the wall clock fresh.
     */
    private val now: () -> Long = System::currentTimeMillis
    val scope = viewModelScope
    val state = MutableStateFlow(
        PinUnlockUiState(pin = "", error = null, waitText = null, busy = false, biometricAction = null, biometricNote = null),
    )
    private var countdown: Job? = null
    /**
     * True while a prompt coroutine runs, so a second tap cannot start another prompt until
     * promptBiometric returns.
     */
    var prompting = false
    var autoPrompt = false

    init {
        val current = lock.guard.status(lock.clock().toLong())
        startWait(current.waitMs)
        refreshBiometric()
        autoPrompt = true
    }

    fun onBiometric(prompter: BiometricPrompter) {
        val b = biometric
        if (b == null || prompting || state.value.busy) return
        prompting = true
        scope.launch {
            promptBiometric(
                session = b,
                prompter = prompter,
                onChanged = { refreshBiometric() },
                onClear = { state.update { it.copy(error = null) } },
                onResult = { error ->
                    state.update {
                        // A successful prompt clears the typed PIN, while a failure keeps it so
                        // the user can go on typing.
                        it.copy(error = error, pin = if (error == null) "" else it.pin)
                    }
                },
            ) { next -> state.update { next(it) } }
            prompting = false
        }
    }

    fun refreshBiometric() {
        val b = biometric ?: return
        val keys = b.biometricKeys
        val exists = keys.exists()
        val reason = if (exists) {
            val record = keys.record()
            val bootCount = b.bootCount()
            val elapsed = b.elapsedRealtime().toLong()
            // The order of the checks matters. A missing record or a failed flag wins over the
            // restart checks. The restart checks run before the 72-hour check, so a boot clock
            // that has gone back is never read as a long gap.
            when {
                record == null -> BiometricPolicy.PinReason.NoRecord
                record.pinRequired -> BiometricPolicy.PinReason.Failed
                // An unknown current boot count or a negative stored one also counts as a restart.
                bootCount == null ||
                    record.bootCount < 0 ||
                    bootCount != record.bootCount -> BiometricPolicy.PinReason.Restarted
                // the clock since boot went back, so the phone has restarted
                elapsed < record.pinAt -> BiometricPolicy.PinReason.Restarted
                // the PIN is asked again every 72 hours
                elapsed - record.pinAt >= 72L * 60 * 60 * 1000 -> BiometricPolicy.PinReason.Expired
                else -> null
            }
        } else {
            null
        }
        val message = when {
            // The changed-file check runs only when no keys exist, holding the keys object's
            // monitor while it looks.
            !exists && synchronized(keys) { keys.changedFile.exists() } ->
                "Fingerprint and face unlock was switched off because this phone's fingerprints or faces changed. You can switch it on again in Privacy & Security."
            !exists -> null
            reason == BiometricPolicy.PinReason.Restarted ->
                "Your PIN is needed after the phone restarts. Then fingerprint or face works again."
            reason == BiometricPolicy.PinReason.Expired ->
                "Your PIN is needed every 72 hours. Then fingerprint or face works again."
            reason != null -> "Enter your PIN to use fingerprint or face again."
            else -> null
        }
        state.update {
            // The message goes into error, so it replaces any error a previous prompt left. The
            // hint shows only when keys exist, no reason blocks them, and the device supports
            // biometrics.
            it.copy(
                error = message,
                biometricAction = if (
                    exists &&
                    reason == null &&
                    b.biometricSupported()
                ) {
                    "Use fingerprint or face"
                } else {
                    null
                },
            )
        }
    }

    /**
     * Counts the remaining lock window down once a second from a fixed
     * deadline, clearing the message once it has passed.
     */
    fun startWait(waitMs: Long) {
        // Cancelling first lets a new call replace the running countdown instead of running two.
        countdown?.cancel()
        if (waitMs <= 0) {
            state.update { it.copy(waitText = null) }
            return
        }
        // A fixed deadline keeps the readout right even when a delay runs late.
        val until = now() + waitMs
        countdown = scope.launch {
            while (true) {
                val remaining = until - now()
                if (remaining <= 0) {
                    state.update { it.copy(waitText = null) }
                    return@launch
                }
                // ceiling, so the readout never shows "0:00" while a few ms of
                // the cooldown remain
                val seconds = (remaining + 999) / 1000
                // Example: 61,500 ms left gives (61,500 + 999) / 1000 = 62 seconds, shown as
                // "1:02".
                state.update {
                    it.copy(
                        waitText = "Too many wrong PINs. Try again in " +
                            "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}.",
                    )
                }
                delay(1_000)
            }
        }
    }
}
