/*
 * Coroutine bodies with one captured argument that view models launch on their scope, chosen by
 * [classId] (R8 merged them into one class). 2: checks the PIN the biometric settings card took and
 * starts biometric setup. Callers with other ids (SpiritAppActionRef's profile, 21, and find-contact,
 * 12, bodies) add them here.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.BiometricSetupStart
import app.spirit.ui.screens.conversation.BiometricSetupStage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatsViewModel31(
    private val owner: Any?,
    private val arg: Any?,
    @Suppress("unused") private val continuation: Any?,
    private val classId: Byte,
) : suspend (CoroutineScope) -> Unit {

    /** The bodies that take no argument. */
    constructor(owner: Any?, continuation: Any?, classId: Byte) : this(owner, null, continuation, classId)

    override suspend fun invoke(scope: CoroutineScope) {
        when (classId.toInt()) {
            2 -> {
                val model = owner as BiometricSettingsViewModel
                val pin = arg as CharArray
                // The PIN characters are wiped once the session has checked them.
                val start = try {
                    model.lock.startBiometricSetup(pin)
                } finally {
                    pin.fill('\u0000')
                }
                when (start) {
                    // The PIN was right: the card moves on to the warning step.
                    is BiometricSetupStart.Prompt ->
                        model.state.update { it?.copy(stage = BiometricSetupStage.Warning, error = null, busy = false) }
                    is BiometricSetupStart.Wrong -> model.state.update {
                        val left = start.remaining
                        it?.copy(error = if (left != null) "Wrong PIN. $left tries left." else "Wrong PIN.", busy = false)
                    }
                    is BiometricSetupStart.Wait ->
                        model.state.update { it?.copy(error = "Too many wrong PINs. Try again later.", busy = false) }
                    is BiometricSetupStart.Failed -> model.state.update { it?.copy(error = start.message, busy = false) }
                    // Ten wrong PINs erased the keys: the setup has nothing left to set up.
                    else -> model.onDismiss()
                }
            }
            else -> error("ChatsViewModel31: no body for id $classId")
        }
    }
}
