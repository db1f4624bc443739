/*
 * Runs the Spirit Mode set-up as a series of steps, each published through one state flow.
 * onPinConfirm checks the PIN and on success calls next, which either goes straight to finish when
 * the wallet is already open or switches to the backup-password step. onBackupPasswordConfirm
 * turns that password into a recovery key and hands it to finish. finish readies the phone, loads
 * the chats and records the capability, ending on Done or NotNow. Every secret buffer is
 * zero-filled once it has been used, on each exit path.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.ensureSpiritPhoneReady
import app.spirit.messenger.data.recordOwnCapability
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.spiritmode.SpiritSetUpStep
import app.spirit.ui.screens.spiritmode.SpiritSetUpUi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.invoke
import kotlinx.coroutines.launch

/**
 * Drives the Spirit Mode set-up flow: the app PIN, the backup password where one is needed, then
 * readying the phone and recording the capability. State is one immutable [SpiritSetUpUi] snapshot.
 */
class SpiritSetUpViewModel(
    val spirit: Messenger,
    val backupStatus: suspend () -> SpiritBackupStatus,
    val confirmPin: suspend (CharArray) -> PinCheckResult,
    val keys: KeyringPhoneKeys,
    val capability: suspend () -> SpiritCapabilityStatus?,
    val pinKey: () -> ByteArray?,
    val noneEnrolled: () -> Boolean,
) : ViewModel() {

    /**
     * Messenger and wallet calls are moved onto this dispatcher through the invoke form, as in io
     * { }.
     */
    val io = Dispatchers.IO
    val scope: CoroutineScope = viewModelScope
    /**
     * Each step either copies the current snapshot or replaces it outright, and a replacement
     * drops any earlier error or typed text.
     */
    val state = MutableStateFlow(SpiritSetUpUi())

    /** Checks the typed app PIN. Clears the PIN field, then moves on or shows why not. */
    fun onPinConfirm(pin: String) {
        scope.launch {
            val buf = pin.toCharArray()
            // The finally block wipes the char copy even when confirmPin throws.
            val result = try {
                confirmPin(buf)
            } finally {
                buf.fill('0')
            }

            when (result) {
                PinCheckResult.Ok -> {
                    state.update { it.copy(pin = "", busy = false) }
                    // next runs in the same coroutine, only after the field is cleared.
                    next()
                }
                is PinCheckResult.Wrong -> state.update {
                    it.copy(pin = "", error = "Wrong PIN", busy = false)
                }
                is PinCheckResult.Wait -> state.update {
                    it.copy(pin = "", error = "Too many tries. Wait a moment, then try again.", busy = false)
                }
                // Wiped clears the field but sets no error text.
                PinCheckResult.Wiped -> state.update { it.copy(pin = "", busy = false) }
            }
        }
    }

    /**
     * User typed the backup password. Checks that it opens the recovery key, then finishes the
     * set-up with that key.
     */
    fun onBackupPasswordConfirm(password: String) {
        scope.launch {
            val buf = password.toCharArray()
            // The finally wipes the password copy on all three exits: a key, null, or a
            // UserFacingException whose message is shown.
            val kek = try {
                spirit.backupRecoveryKek(buf)
            } catch (e: UserFacingException) {
                state.update { it.copy(error = e.message, busy = false) }
                return@launch
            } finally {
                buf.fill('0')
            }

            // A null key means the password did not open the recovery key, and the error is shown.
            if (kek == null) {
                state.update { it.copy(error = "That isn't your backup password.", busy = false) }
                return@launch
            }
            state.value = SpiritSetUpUi(SpiritSetUpStep.Working, busy = false)
            finish(kek) // clears `kek` itself
        }
    }

    /**
     * Runs once the PIN (and, where needed, the backup password) is confirmed. Readies the phone
     * with the PIN key and [recoveryKek], then records the capability. Both keys are wiped afterwards.
     */
    suspend fun finish(recoveryKek: ByteArray?) {
        state.value = SpiritSetUpUi(SpiritSetUpStep.Working, busy = false)
        val pin = pinKey()
        // With no PIN key, the recovery key is wiped before going back to the PIN step, so it is
        // not left in memory.
        if (pin == null) {
            recoveryKek?.fill(0)
            state.value = SpiritSetUpUi(SpiritSetUpStep.Pin, error = "Enter your app PIN again.")
            return
        }
        try {
            io { spirit.ensureSpiritPhoneReady(pin, recoveryKek) }
            spirit.chats()
            spirit.recordOwnCapability(
                fullHistoryOnSpirit = true, hasDeviceKey = true, hasRecoveryKeyEnvelope = false,
            )
            state.value = SpiritSetUpUi(SpiritSetUpStep.Done)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            state.value = SpiritSetUpUi(
                SpiritSetUpStep.NotNow,
                error = "Spirit Mode couldn't be set up. Nothing was changed in your chats.",
            )
        } finally {
            pin.fill(0)
            recoveryKek?.fill(0)
        }
    }

    /** Moves on from the PIN: straight to [finish] when no backup password is needed, else asks for it. */
    suspend fun next() {
        // The PIN key is fetched here only to check that one exists, then wiped at once; finish
        // fetches its own copy.
        val pin = pinKey()
        if (pin == null) {
            state.value = SpiritSetUpUi(SpiritSetUpStep.Pin)
            return
        }
        pin.fill(0)

        // An open wallet means no recovery key is needed, so finish gets null; otherwise
        // onBackupPasswordConfirm supplies the key after the password step.
        val walletUnlocked = io { EngineHolder.peekWallet() != null }
        if (walletUnlocked) {
            finish(null)
            return
        }

        state.value = SpiritSetUpUi(SpiritSetUpStep.BackupPassword)
    }
}
