/*
 * Suspend block that submits the PIN on the recovery screen's Pin step: afterPin asks the keyring
 * with the unlocked epoch's PIN key which recovery path applies and publishes the next step, which
 * also ends the busy state the tap set.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class RedeemAgainPin(
    private val classId: Int,
    private val value: Any?,
    private val model: SpiritRecoveryViewModel,
    completion: Continuation<*>?,
    private val flag: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.afterPin()
    }
}
