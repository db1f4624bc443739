/*
 * Suspend block that confirms the backup password on the recovery screen once the tap has marked
 * the state busy: it clears the busy mark and runs onPasswordConfirm, which checks the lockout
 * guard and the password and moves to the next step or shows why not.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class SpiritRecoveryPasswordConfirm(
    private val model: SpiritRecoveryViewModel,
    private val value: SpiritRecoveryUi,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.state.update { it.copy(password = value.password, busy = false) }
        model.onPasswordConfirm()
    }
}
