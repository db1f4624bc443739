/*
 * Drives the Spirit Mode recovery screen as a small state machine published through state. After
 * the PIN is confirmed, afterPin asks the keyring which recovery path applies. Then
 * onPasswordConfirm checks the lockout guard, derives a key-encryption key from the typed backup
 * password and passes it to recover together with the PIN key. Keyring and guard calls run on the
 * IO dispatcher, and each outcome replaces or copies the SpiritRecoveryUi to choose the next step.
 * PIN bytes, derived keys and password characters are overwritten once used.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.relay.storage.SpiritKeyring.RecoveryPath
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritRecoveryReason
import app.spirit.messenger.spiritmode.SpiritSecureSessionManager
import app.spirit.messenger.spiritmode.SpiritSessionState
import app.spirit.ui.screens.spiritmode.SpiritRecoveryStep
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SpiritRecoveryViewModel(
    internal val spirit: Messenger,
    internal val keys: KeyringPhoneKeys,
    internal val sessions: SpiritSecureSessionManager,
    private val confirmPin: () -> Unit,
    internal val pinKey: () -> ByteArray?,
    internal val biometricStatus: () -> String,
    private val setUpAgain: () -> Unit,
    internal val guard: RecoveryPasswordGuard,
) : ViewModel() {

    private val io: CoroutineDispatcher = Dispatchers.IO
    internal val scope: CoroutineScope = viewModelScope
    internal var lostPinRoot = false
    /**
     * Password characters kept from the AgainPassword step for a later step; this class owns the
     * array and overwrites it in wipePassword or when it is replaced.
     */
    internal var againPassword: CharArray? = null
    internal var againConfirmed = false
    internal var pinTyped = false

    val state = MutableStateFlow(SpiritRecoveryUi())

    /**
     * A null pinKey result means no PIN key is available: with recovery reason PinFactorLost the
     * screen goes to Lost, and for any other reason it asks for the PIN again.
     */
    suspend fun afterPin() {
        val pin = pinKey()
        if (pin == null) {
            if (sessions.recoveryReason == SpiritRecoveryReason.PinFactorLost) {
                lostPinRoot = true
                state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.Lost)
            } else {
                state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.Pin, error = "Enter your app PIN again.")
            }
            return
        }
        val path =
            try {
                // Any failure of the path lookup becomes null, which shows the retry message on
                // the Pin step, and the finally block wipes the PIN bytes whether or not the
                // lookup threw.
                withContext(io) { keys.recoveryPath(pin) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (_: Exception) {
                null
            } finally {
                pin.fill(0)
            }
        pinTyped = path == RecoveryPath.Recover
        state.value =
            when (path) {
                RecoveryPath.Recover -> SpiritRecoveryUi(step = SpiritRecoveryStep.BackupPassword)
                // Both of these paths show the Lost step; only Recover continues to the backup
                // password.
                RecoveryPath.SetUpAgainOnly, RecoveryPath.Nothing ->
                    SpiritRecoveryUi(step = SpiritRecoveryStep.Lost)
                null ->
                    SpiritRecoveryUi(
                        step = SpiritRecoveryStep.Pin,
                        error = "Spirit Mode couldn't be recovered just now. Nothing was changed. Try again.",
                    )
            }
    }

    fun onPasswordConfirm() {
        // The snapshot is taken before launching, so the password and step used below are those on
        // screen when the user confirmed, even if state changes while the coroutine runs.
        val ui = state.value
        scope.launch {
            val remainingMillis = withContext(io) { guard.beginAttempt() }
            if (remainingMillis > 0L) {
                // Rounds up to whole seconds: 1500 ms shows 2 seconds and 1 ms shows 1, so a
                // remaining wait is never shown as 0.
                val seconds = (remainingMillis + 999) / 1000
                state.update { it.copy(password = "", error = "Too many tries. Wait $seconds seconds, then try again.") }
                return@launch
            }
            val chars = ui.password.toCharArray()
            val kek: ByteArray?
            try {
                // A UserFacingException counts as a failed try and shows its own message but
                // leaves the typed password in the field, unlike the null result below, which
                // clears it.
                kek = spirit.backupRecoveryKek(chars)
            } catch (e: UserFacingException) {
                chars.fill('0')
                withContext(io) { guard.attemptFailed() }
                state.update { it.copy(error = e.message) }
                return@launch
            }
            if (kek == null) {
                chars.fill('0')
                withContext(io) { guard.attemptFailed() }
                state.update { it.copy(password = "", error = "That isn't your backup password.") }
                return@launch
            }
            // Success is recorded before the branch, so both the AgainPassword path and a full
            // recovery reset the guard.
            withContext(io) { guard.succeeded() }
            // In the AgainPassword step the derived key is discarded and the characters themselves
            // are kept, wiping any earlier copy, before moving on to AgainPin.
            if (ui.step == SpiritRecoveryStep.AgainPassword) {
                kek.fill(0)
                againPassword?.fill('0')
                againPassword = chars
                state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.AgainPin)
                return@launch
            }
            chars.fill('0')
            recover(kek)
        }
    }

    /**
     * Takes ownership of kek: every exit, including the early return when no PIN key is available,
     * overwrites it.
     */
    private suspend fun recover(kek: ByteArray) {
        state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.Working)
        val pin = pinKey()
        if (pin == null) {
            kek.fill(0)
            state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.Pin, error = "Enter your app PIN again.")
            return
        }
        try {
            // Checked just before the keyring call; if recovery is no longer required the screen
            // shows NotNeeded, and the finally block still wipes pin and kek.
            if (!stillRequired()) return
            val recovered = withContext(io) { keys.recover(pin, kek) }
            // Recovery counts as done if either Spirit Mode or the vault came back; if neither
            // did, the user returns to the backup password step.
            if (recovered.spiritMode || recovered.vault) {
                sessions.onRecovered()
                val keyEpoch = recovered.keyEpoch
                // Only a recovered Spirit Mode with a known key epoch is reported to the messenger.
                if (recovered.spiritMode && keyEpoch != null) {
                    spirit.spiritRecovered(keyEpoch)
                }
                state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.Done)
            } else {
                state.value =
                    SpiritRecoveryUi(
                        step = SpiritRecoveryStep.BackupPassword,
                        error = "Spirit Mode couldn't be recovered just now. Nothing was changed. Try again.",
                    )
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            state.value =
                SpiritRecoveryUi(
                    step = SpiritRecoveryStep.BackupPassword,
                    error = "Spirit Mode couldn't be recovered just now. Nothing was changed. Try again.",
                )
        } finally {
            pin.fill(0)
            kek.fill(0)
        }
    }

    /**
     * Returns true only while the session state is RECOVERY_REQUIRED; otherwise it also wipes any
     * held password and shows NotNeeded.
     */
    internal fun stillRequired(): Boolean {
        if (sessions.state == SpiritSessionState.RECOVERY_REQUIRED) return true
        wipePassword()
        state.value = SpiritRecoveryUi(step = SpiritRecoveryStep.NotNeeded)
        return false
    }

    /**
     * Clearing the view model wipes any password still held from the AgainPassword step.
     */
    override fun onCleared() {
        wipePassword()
    }

    /**
     * The characters are overwritten before the reference is dropped, so the released array no
     * longer holds the password.
     */
    private fun wipePassword() {
        againPassword?.fill('0')
        againPassword = null
    }
}
