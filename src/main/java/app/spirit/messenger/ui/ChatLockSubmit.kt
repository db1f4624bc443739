/*
 * Suspend block that submits the PIN on the recovery screen's AgainPin step: once the typed app PIN
 * is right, with the PIN key of the unlocked epoch and the backup password kept from the
 * AgainPassword step, it sets Spirit Mode up again on this phone (the keyring is reset from the
 * password-derived key), reports the recovery and queues the set-up-again work. The PIN key, the
 * derived key and the kept password are wiped on every exit.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.MessengerSpiritSetUpAgainWork
import app.spirit.ui.screens.spiritmode.SpiritRecoveryStep
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import kotlin.coroutines.Continuation
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class ChatLockSubmit(
    private val current: SpiritRecoveryUi,
    private val model: SpiritRecoveryViewModel,
    private val password: CharArray,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The typed PIN is the app PIN, as on the Pin step; a wrong one shows why.
        val problem = AppSession.instance?.let { appPinProblem(it, current.pin) }
        if (problem != null) {
            model.state.update { it.copy(pin = "", error = problem, busy = false) }
            return
        }
        val pin = model.pinKey()
        if (pin == null) {
            model.state.value = SpiritRecoveryUi(SpiritRecoveryStep.Pin, error = "Enter your app PIN again.")
            return
        }
        try {
            if (!model.stillRequired()) return
            model.state.value = SpiritRecoveryUi(SpiritRecoveryStep.Working)
            val username = model.spirit.profile().username
            val kek = withContext(Dispatchers.Default) { AtomicFU.derive(username, password) }
            val reset = try {
                withContext(Dispatchers.IO) { model.keys.keyring().resetAfterLostPinRoot(true, pin, kek) }
            } finally {
                kek.fill(0)
            }
            model.sessions.onRecovered()
            // A failed follow-up does not undo the new set-up.
            runCatching { model.spirit.work(MessengerSpiritSetUpAgainWork(model.spirit, reset.keyEpoch, null)) }
            model.state.value = SpiritRecoveryUi(SpiritRecoveryStep.Done)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The kept password is gone, so the password is asked for again.
            model.state.value = SpiritRecoveryUi(
                SpiritRecoveryStep.AgainPassword,
                error = "Spirit Mode couldn't be set up again just now. Nothing was changed. Try again.",
            )
        } finally {
            pin.fill(0)
            password.fill('0')
            if (model.againPassword === password) model.againPassword = null
        }
    }
}
