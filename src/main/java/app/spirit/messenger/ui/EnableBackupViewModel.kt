/*
 * Drives the backup password screen. Field callbacks update one immutable UI state flow, and
 * onContinue validates the input and then takes one of two paths. startNewBackup enables a fresh
 * backup. changeGuarded first derives the old and new key-encryption keys, re-wraps the recovery
 * entry and then restarts the backup, undoing the re-wrap if that fails. The submitting flag in
 * state blocks overlapping submissions, done signals completion, and the passwords and key bytes
 * are zero-filled once the work ends.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.ui.screens.onboarding.BackupPasswordUiState
import app.spirit.ui.screens.onboarding.backupPasswordProblem
import app.spirit.ui.screens.onboarding.passwordStrength

import java.util.concurrent.CancellationException

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Sets a backup password, or, when an existing backup is guarded, changes its password and
 * re-keys the recovery entry that depends on it.
 */
class EnableBackupViewModel(
    internal val accounts: Messenger,
    val allowSkip: Boolean = false,
    /** Whether an existing backup password is being replaced. */
    internal val replacing: Boolean = false,
    /** Null when there is no existing backup to re-key. */
    private val guard: KekGuard? = null,
    /**
     * When set, a locked Spirit keyring opens the unlock prompt instead of showing an error.
     */
    internal val lock: AppSession? = null,
) : ViewModel() {

    /**
     * fromProfile is set only when skipping isn't allowed.
     */
    private val _state = MutableStateFlow(
        BackupPasswordUiState(
            fromProfile = !allowSkip,
            // Only asks for the current backup password when there is a guard to re-key with.
            askCurrent = replacing && guard != null,
        )
    )
    val state = _state

    /**
     * Becomes true after a guarded change succeeds, or after a new backup while replacing, because
     * neither path has a recovery note step.
     */
    private val _done = MutableStateFlow(false)
    val done = _done

    internal val scope = viewModelScope

    /**
     * Any edit clears the previous error, so a stale message never outlives the input that caused
     * it.
     */
    fun onPassword(value: String) =
        _state.update { it.copy(password = value, strength = passwordStrength(value), error = null) }

    fun onConfirm(value: String) =
        _state.update { it.copy(confirm = value, error = null) }

    fun onSaved(value: Boolean) =
        _state.update { it.copy(saved = value, error = null) }

    /** Dismisses the unlock prompt unless a change is already in progress. */
    fun onPinDismiss() {
        // Keeping the prompt while work runs keeps the UI in step with the in-flight change.
        if (_state.value.submitting) return
        _state.update { it.copy(pin = null, pinError = null) }
    }

    /**
     * Validates the new password, then either starts a fresh backup or changes the password
     * of the guarded one.
     */
    fun onContinue() {
        val current = _state.value
        // Blocks double taps, because both submit paths set submitting before launching.
        if (current.submitting) return
        // A non-null result is an error text to show; nothing is submitted.
        val problem = backupPasswordProblem(current.password, current.confirm, current.saved)
        if (problem != null) {
            _state.update { it.copy(error = problem) }
            return
        }
        // Replacing an existing backup needs its current password first.
        if (replacing && guard != null) {
            // For example, a valid new password with an empty current field stops here, and no key
            // work starts.
            if (current.current.isEmpty()) {
                _state.update { it.copy(error = "Type your current backup password first.") }
                return
            }
            changeGuarded(current)
            return
        }
        // The reset state below carries over no password or confirm text, so a copy is taken first
        // and handed to the coroutine, which wipes it.
        val password = current.password.toCharArray()
        _state.value = BackupPasswordUiState(
            strength = current.strength,
            fromProfile = !allowSkip,
            submitting = true,
            saved = current.saved,
        )
        viewModelScope.launch { startNewBackup(password) }
    }

    private fun changeGuarded(current: BackupPasswordUiState) {
        // onContinue calls this only when guard is non-null.
        val replaceGuard = guard!!

        // Only a keyring with a recovery entry needs the PIN key to re-wrap that entry.
        val keysExist = replaceGuard.keys?.recoveryExists() == true
        // The PIN key is fetched only when a recovery entry must be re-wrapped; the finally block
        // zero-fills it.
        val keyProbe = if (keysExist) SpiritModeRuntime.pinEpoch.spiritPinKey() as ByteArray? else null

        // The keyring has a recovery entry but its PIN key isn't available, so Spirit is locked.
        if (keysExist && keyProbe == null) {
            if (lock == null) {
                _state.update { it.copy(error = "Unlock Spirit again, then try once more.") }
                return
            }
            // A non-null pinPhrase is what onPinDismiss clears, so this opens the unlock prompt
            // without starting any work; the user submits again after unlocking.
            _state.update { it.copy(pin = "", pinError = null) }
            return
        }

        // Copies are taken before launching so the finally block can wipe them on every outcome.
        val currentPassword = current.current.toCharArray()
        val newPassword = current.password.toCharArray()

        _state.update { it.copy(submitting = true, error = null) }

        viewModelScope.launch {
            var oldKek: ByteArray? = null
            var newKek: ByteArray? = null
            try {
                oldKek = replaceGuard.messenger.backupRecoveryKek(currentPassword)
                // A null key means the current password didn't match; the finally block still
                // clears submitting.
                if (oldKek == null) {
                    _state.update { it.copy(error = "That isn't your current backup password.") }
                    return@launch
                }
                newKek = replaceGuard.newKek(newPassword)
                // keyProbe is non-null whenever keysExist holds (checked above).
                if (keysExist) replaceGuard.rewrap(keyProbe!!, oldKek, newKek)

                // The entry is re-wrapped under the new key before the backup restarts, so a
                // failure here must reverse it.
                try {
                    accounts.startNewBackup(newPassword)
                } catch (e: Exception) {
                    // Put the recovery entry back under the old key before reporting the failure.
                    if (keysExist) {
                        try {
                            // Swapping the keys restores the entry to the old one.
                            replaceGuard.rewrap(keyProbe!!, newKek, oldKek)
                        } catch (_: Throwable) {
                            // The entry stays under the new key, so the user is told it changed.
                            _state.update { it.copy(error = "The backup password couldn't be changed, but Spirit Mode's recovery now uses the new password.") }
                            return@launch
                        }
                    }
                    throw e
                }
                _done.value = true
            } catch (e: UserFacingException) {
                _state.update { it.copy(error = e.message) }
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation isn't reported as a failed change.
                throw e
            } catch (_: Exception) {
                _state.update { it.copy(error = "The backup password couldn't be changed. Nothing was changed; please try again.") }
            } finally {
                // This runs on success, wrong-password return and failure alike, so no secret
                // outlives the attempt.
                currentPassword.fill('\u0000')
                newPassword.fill('\u0000')
                oldKek?.fill(0)
                newKek?.fill(0)
                keyProbe?.fill(0)
                _state.update { it.copy(submitting = false) }
            }
        }
    }

    /** Turns backup on under [password]: the first copy is uploaded before the keys are kept. */
    private suspend fun backupEnableWithPassword(password: CharArray) = accounts.enableBackup(password)

    /** Uploads at once whatever the backup still lacks. */
    private suspend fun backupSyncNow() = accounts.syncBackup(System.currentTimeMillis())

    private suspend fun startNewBackup(password: CharArray) {
        try {
            val encryptWith = password
            // The backup is enabled and then synced at once inside a single work call; the enable
            // summary becomes the recovery note text.
            val summary = accounts.work {
                val s = backupEnableWithPassword(encryptWith)
                backupSyncNow()
                s
            }
            // When replacing, there is no separate recovery note step to show.
            if (replacing) {
                _done.value = true
                return
            }
            // No screen shows a recovery note, so a first backup also ends the flow.
            _state.update { it.copy(submitting = false) }
            _done.value = true
        } catch (e: UserFacingException) {
            _state.update { it.copy(submitting = false, error = e.message) }
            // This keeps the caller on the screen so the user can try again.
            _done.value = false
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            _state.update { it.copy(submitting = false, error = "That backup password couldn't be saved. Nothing was changed; please try again.") }
            _done.value = false
        } finally {
            password.fill('\u0000')
        }
    }

}
