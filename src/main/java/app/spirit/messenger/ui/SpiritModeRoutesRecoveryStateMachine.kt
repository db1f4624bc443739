/*
 * Suspend block that performs one recovery step on a SpiritRecoveryViewModel, chosen by classId.
 * Case 0 sets the recovery screen state from the session manager, 1 reads the key epoch, 2 to 4
 * report attempt outcomes to the guard, and any other value begins an attempt.
 */
package app.spirit.messenger.ui

import app.relay.storage.SpiritKeyring
import app.spirit.messenger.spiritmode.SpiritRecoveryReason
import app.spirit.messenger.spiritmode.SpiritSecureSessionManager
import app.spirit.messenger.spiritmode.SpiritSessionState
import app.spirit.ui.screens.spiritmode.SpiritRecoveryStep
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import kotlinx.coroutines.CoroutineScope

class SpiritModeRoutesRecoveryStateMachine(
    private val model: SpiritRecoveryViewModel,
    private val classId: Byte,
) :
    suspend (CoroutineScope) -> Any? {
    override suspend fun invoke(coroutineScope: CoroutineScope): Any? {
        // Case 1 and the default case return their call's value; the other cases return Unit.
        return when (classId.toInt()) {
            0 -> {
                val stateFlowImpl = model.state
                val spiritRecoveryUi: SpiritRecoveryUi
                val spiritSecureSessionManager: SpiritSecureSessionManager = model.sessions
                // Only RECOVERY_REQUIRED leads to a recovery step. PinFactorLost picks Lost and
                // sets lostPinRoot before the state is published, and any other reason picks
                // Explain.
                if (spiritSecureSessionManager.state != SpiritSessionState.RECOVERY_REQUIRED) {
                    spiritRecoveryUi = SpiritRecoveryUi(SpiritRecoveryStep.NotNeeded)
                } else if (spiritSecureSessionManager.recoveryReason == SpiritRecoveryReason.PinFactorLost) {
                    model.lostPinRoot = true
                    spiritRecoveryUi = SpiritRecoveryUi(SpiritRecoveryStep.Lost)
                } else {
                    spiritRecoveryUi = SpiritRecoveryUi(SpiritRecoveryStep.Explain)
                }
                stateFlowImpl.value = spiritRecoveryUi
                Unit
            }
            1 -> (model.keys.keyring.invoke() as SpiritKeyring).keyEpoch()
            2 -> {
                model.guard.attemptFailed()
                Unit
            }
            3 -> {
                model.guard.succeeded()
                Unit
            }
            4 -> {
                model.guard.attemptAbandoned()
                Unit
            }
            else -> model.guard.beginAttempt()
        }
    }
}
