/*
 * Suspend block that submits the PIN on the recovery screen's Pin step: the typed PIN is the app
 * PIN, and a right one opens Spirit's PIN epoch (a wrong one shows why, under the field); afterPin
 * then asks the keyring with the epoch's PIN key which recovery path applies and publishes the next
 * step, which also ends the busy state the tap set.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.spiritmode.SpiritRecoveryUi
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class RedeemAgainPin(
    private val classId: Int,
    private val value: Any?,
    private val model: SpiritRecoveryViewModel,
    completion: Continuation<*>?,
    private val flag: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val problem = AppSession.instance?.let { appPinProblem(it, (value as SpiritRecoveryUi).pin) }
        if (problem != null) {
            model.state.update { it.copy(pin = "", error = problem, busy = false) }
            return
        }
        model.afterPin()
    }
}
