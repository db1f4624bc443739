/*
 * An app-PIN gate launched on a view model's scope, chosen by kind. It checks the PIN first; a
 * wrong PIN, a lockout or a lost session shows in that view model's PIN prompt. A matching PIN
 * (which also opens Spirit's PIN epoch) then does the gated step: kind 15 turns backup off from
 * the privacy hub, kind 11 continues enabling backup, kind 13 lets the new-backup flow on to its
 * password step.
 */
package app.spirit.messenger.data

import app.spirit.messenger.ui.EnableBackupViewModel
import app.spirit.messenger.ui.NewBackupViewModel
import app.spirit.messenger.ui.ProfileViewModel
import app.spirit.messenger.ui.appPinProblem
import app.spirit.ui.screens.onboarding.NewBackupStep
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MessengerDownloadState1(
    private val pin: String,
    private val lock: AppSession,
    private val model: Any,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val problem = appPinProblem(lock, pin)
        when (kind) {
            15 -> {
                val profile = model as ProfileViewModel
                if (problem != null) {
                    profile.state.update { it.copy(backupOffPin = "", backupOffPinError = problem, backupOffBusy = false) }
                    return
                }
                try {
                    (profile.backups ?: profile.messenger).turnOffBackup()
                    profile.state.update { it.copy(backupOffPin = null, backupOffPinError = null, backupOffBusy = false, confirmingBackupOff = false) }
                } catch (e: UserFacingException) {
                    profile.state.update { it.copy(backupOffPinError = e.message, backupOffBusy = false) }
                }
                profile.reload()
            }
            11 -> {
                val enable = model as EnableBackupViewModel
                if (problem != null) {
                    enable.state.update { it.copy(pin = "", pinError = problem, submitting = false) }
                    return
                }
                enable.state.update { it.copy(pin = null, pinError = null, submitting = false) }
                enable.onContinue()
            }
            else -> {
                val backup = model as NewBackupViewModel
                if (problem != null) {
                    backup.state.update { it.copy(pin = "", pinError = problem, busy = false) }
                    return
                }
                backup.pinConfirmed = true
                backup.state.update { it.copy(pin = null, pinError = null, busy = false, step = NewBackupStep.Password) }
            }
        }
    }
}
