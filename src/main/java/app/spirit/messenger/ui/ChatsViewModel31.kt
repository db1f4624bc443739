/*
 * Bodies launched on a view model's scope under one name, chosen by kind. Kind 2 checks the PIN the
 * biometric settings card took and starts biometric setup. Kind 21 opens the turn-off-backup
 * confirmation on the profile, saying whether Spirit Mode is set up (its recovery rides on the
 * backup). Kind 12 sends a contact request to the person the find screen found under the token.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.BiometricSetupStart
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.spiritModeEnabled
import app.spirit.ui.screens.conversation.BiometricSetupStage
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class ChatsViewModel31 private constructor(
    private val model: Any,
    private val arg: Any?,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    constructor(model: ProfileViewModel, completion: Continuation<Any?>?, kind: Int) : this(model, null, completion, kind)

    constructor(model: FindContactViewModel, token: String, completion: Continuation<Any?>?, kind: Int) : this(model as Any, token, completion, kind)

    constructor(model: BiometricSettingsViewModel, pin: CharArray, completion: Continuation<Any?>?, kind: Int) : this(model as Any, pin, completion, kind)

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            2 -> setUpBiometric(model as BiometricSettingsViewModel, arg as CharArray)
            12 -> {
                val find = model as FindContactViewModel
                try {
                    find.contacts.requestFound(arg as String)
                    find.state.update { it.copy(sending = false, result = it.result?.copy(requestSent = true)) }
                } catch (e: UserFacingException) {
                    find.state.update { it.copy(sending = false, error = e.message) }
                }
            }
            else -> {
                val profile = model as ProfileViewModel
                // The warning is for a phone where Spirit Mode is set up, not one merely able to set it up.
                val spirit = (profile.privacy ?: profile.messenger).let { it.work { it.spiritModeEnabled } }
                profile.state.update { it.copy(confirmingBackupOff = true, backupOffSpirit = spirit) }
            }
        }
    }

    private suspend fun setUpBiometric(settings: BiometricSettingsViewModel, pin: CharArray) {
        // The PIN characters are wiped once the session has checked them.
        val start = try {
            settings.lock.startBiometricSetup(pin)
        } finally {
            pin.fill('\u0000')
        }
        when (start) {
            // The PIN was right: the card keeps the setup's ticket and moves on to the warning step.
            is BiometricSetupStart.Prompt -> {
                settings.ticket = start.ticket
                settings.state.update { it?.copy(stage = BiometricSetupStage.Warning, error = null, busy = false) }
            }
            is BiometricSetupStart.Wrong -> settings.state.update {
                val left = start.remaining
                it?.copy(error = if (left != null) "Wrong PIN. $left tries left." else "Wrong PIN.", busy = false)
            }
            is BiometricSetupStart.Wait ->
                settings.state.update { it?.copy(error = "Too many wrong PINs. Try again later.", busy = false) }
            is BiometricSetupStart.Failed -> settings.state.update { it?.copy(error = start.message, busy = false) }
            // Ten wrong PINs erased the keys: the setup has nothing left to set up.
            else -> settings.onDismiss()
        }
    }
}
