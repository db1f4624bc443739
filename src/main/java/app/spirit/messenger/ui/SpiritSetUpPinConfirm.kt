/*
 * Suspend block for the set-up's confirm taps, chosen by classId: 0 checks the typed app PIN,
 * any other id the typed backup password. The view model's handlers do the checks and clear the
 * busy mark the tap set.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class SpiritSetUpPinConfirm(
    private val text: String,
    private val model: SpiritSetUpViewModel,
    completion: Continuation<*>?,
    private val classId: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        when (classId) {
            0 -> model.onPinConfirm(text)
            else -> model.onBackupPasswordConfirm(text)
        }
    }
}
