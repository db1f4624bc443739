/*
 * Dispatches a zero-argument bound function reference to one of 30 view-model actions, chosen by
 * classId. Each case casts the bound receiver to the view model it expects, so a classId paired
 * with the wrong receiver throws ClassCastException. Most cases either change the view model's
 * state flow or launch a coroutine in its scope. The guarded cases read a snapshot, check a
 * busy-style flag, then set that flag before launching, so a repeated invoke while the job runs
 * does nothing. Every path returns Unit.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.MutatorMutexMutateWith2

import app.relay.crypto.PinLayer
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.MessengerDownloadState1
import app.spirit.messenger.variant.FullFeaturesAttach5
import app.spirit.ui.screens.onboarding.NewBackupStep

import app.spirit.ui.screens.onboarding.backupPasswordProblem
import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Bound references to view-model actions; [classId] picks the action run on the bound receiver. */
class SpiritAppActionRef(count: Int, instance: Any?, clazz: Class<*>, name: String?, signature: String?, flags: Int, private val classId: Byte) :
    FunctionReferenceImpl(count, instance, clazz, name, signature, flags), Function0<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                // Case 0 only launches the diagnostics job, with no guard, so each invoke starts
                // another one.
                val model = receiver as DeliveryDiagnosticsViewModel
                model.scope.launch(block = ChatsViewModel2(model, null, 9) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
            1 -> {
                val model = receiver as ProfileViewModel
                val state = model.state
                val value = state.value
                val backupOffPin = value.backupOffPin
                // Proceeds only when a pin is present and nothing is in flight. With pin "1234"
                // and busy false it goes on; with busy true or a null pin the invoke does nothing.
                if (backupOffPin != null && !value.backupOffBusy) {
                    val lock = model.lock
                    // With no lock, the error text is shown and the busy flag stays false, so the
                    // user can unlock and invoke again.
                    if (lock == null) {
                        state.update { it.copy(backupOffPinError = "Unlock Spirit again, then try once more.") }
                    } else {
                        // Busy is set before the launch so a second tap, while the job runs, fails
                        // the guard at the top.
                        state.update { it.copy(backupOffBusy = true) }
                        model.scope.launch(
                            block = MessengerDownloadState1(backupOffPin, lock, model, null, 15) as suspend CoroutineScope.() -> Unit
                        )
                    }
                }
                return Unit
            }
            2 -> {
                (receiver as ProfileViewModel).onBackupOffPinDismiss()
                return Unit
            }
            3 -> {
                val notifications = (receiver as ProfileViewModel).notifications
                // Posts only when notifications is non-null. That object must be a MainActivity,
                // or the cast throws.
                if (notifications != null) {
                    PinLayer.postNewMessage(notifications as MainActivity, 'm')
                }
                return Unit
            }
            4 -> {
                (receiver as ProfileViewModel).state.update { it.copy(confirmingNewAddress = true) }
                return Unit
            }
            5 -> {
                val model = receiver as ProfileViewModel
                // The confirm dialog flag is cleared first, then busy runs the create-invite step.
                model.state.update { it.copy(confirmingNewAddress = false) }
                model.busy(ProfileViewModelOnCreateInvite1(model, null, 2))
                return Unit
            }
            6 -> {
                (receiver as ProfileViewModel).onNewAddressDismissed()
                return Unit
            }
            7 -> {
                (receiver as ProfileViewModel).state.update { it.copy(showAdvanced = !it.showAdvanced) }
                return Unit
            }
            8 -> {
                val model = receiver as ProfileViewModel
                model.scope.launch(block = ChatsViewModel31(model, null, 21) as suspend CoroutineScope.() -> Unit)
                return Unit
            }
            9 -> {
                (receiver as ProfileViewModel).state.update {
                    // Clears the entered pin, any error and the busy flag in one update.
                    it.copy(backupOffPin = "", backupOffPinError = null, backupOffBusy = false)
                }
                return Unit
            }
            10 -> {
                (receiver as ProfileViewModel).onTurnOffBackupDismissed()
                return Unit
            }
            11 -> {
                val model = receiver as EnableBackupViewModel
                val state = model.state
                val value = state.value
                val pin = value.pin
                if (pin != null) {
                    val lock = model.lock
                    // Unlike cases 1 and 15, a missing lock here sets no message, and the invoke
                    // just does nothing. A pending submit also does nothing.
                    if (lock != null && !value.submitting) {
                        state.update { it.copy(submitting = true) }
                        model.scope.launch(
                            block = MessengerDownloadState1(pin, lock, model, null, 11) as suspend CoroutineScope.() -> Unit
                        )
                    }
                }
                return Unit
            }
            12 -> {
                (receiver as EnableBackupViewModel).onPinDismiss()
                return Unit
            }
            13 -> {
                (receiver as EnableBackupViewModel).onContinue()
                return Unit
            }
            14 -> {
                val state = (receiver as NewBackupViewModel).state
                // The pin and error are reset only while no job runs, so a running job's state is
                // left alone.
                if (!state.value.busy) {
                    state.update { it.copy(pin = "", pinError = null) }
                }
                return Unit
            }
            15 -> {
                val model = receiver as NewBackupViewModel
                val state = model.state
                val value = state.value
                val pin = value.pin
                if (pin != null && !value.busy) {
                    val lock = model.lock
                    if (lock == null) {
                        state.update { it.copy(pinError = "Unlock Spirit again, then try once more.") }
                    } else {
                        state.update { it.copy(busy = true) }
                        model.scope.launch(
                            block = MessengerDownloadState1(pin, lock, model, null, 13) as suspend CoroutineScope.() -> Unit
                        )
                    }
                }
                return Unit
            }
            16 -> {
                (receiver as NewBackupViewModel).onPinDismiss()
                return Unit
            }
            17 -> {
                val model = receiver as NewBackupViewModel
                val state = model.state
                val value = state.value
                // Acts only on the Password step with nothing busy. If the pin is not yet
                // confirmed, it steps back to Explain without checking the password.
                if (!value.busy && value.step == NewBackupStep.Password) {
                    if (!model.pinConfirmed) {
                        state.update { it.copy(step = NewBackupStep.Explain) }
                    } else {
                        val password = value.password
                        val problem = backupPasswordProblem(password.password, password.confirm, password.saved)
                        // A non-null problem from the password check goes to passwordError, and
                        // nothing is launched.
                        if (problem != null) {
                            model.passwordError(problem)
                        } else {
                            state.update {
                                // Sets the outer busy flag and the password's submitting flag, and
                                // clears its error, in one update before the job starts.
                                it.copy(busy = true, password = it.password.copy(error = null, submitting = true))
                            }
                            model.scope.launch(
                                block = MutatorMutexMutateWith2(password, model, null) as suspend CoroutineScope.() -> Unit
                            )
                        }
                    }
                }
                return Unit
            }
            18 -> {
                val model = receiver as BackupCheckViewModel
                val state = model.state
                val value = state.value
                // Needs a non-empty password and no check in progress. Earlier error and result
                // are cleared so no stale outcome shows while checking. The job gets the snapshot
                // read before this update.
                if (!value.checking && value.password.length != 0) {
                    state.update { it.copy(checking = true, result = null) }
                    model.scope.launch(
                        block = BackupCheckViewModelOnCheck2(model, value, null) as suspend CoroutineScope.() -> Unit
                    )
                }
                return Unit
            }
            19 -> {
                val model = receiver as MyQrViewModel
                // Loads only while modules is null, so invokes after a successful load are no-ops.
                if (model.state.value.modules == null) {
                    model.load()
                }
                return Unit
            }
            20 -> {
                val model = receiver as LockedChatsViewModel
                val state = model.state
                val pin = state.value.pin
                // Both the pin state and its text must be non-null. The update clears only the
                // nested error and keeps the typed pin.
                if (pin != null) {
                    val pinText = pin.pin
                    if (pinText != null) {
                        state.update { it.copy(pin = it.pin?.copy(error = null)) }
                        model.scope.launch { model.pinConfirm(pinText) }
                    }
                }
                return Unit
            }
            // Case 21 runs the same action as case 13.
            21 -> {
                (receiver as EnableBackupViewModel).onContinue()
                return Unit
            }
            22 -> {
                (receiver as PinChangeViewModel).onContinue()
                return Unit
            }
            23 -> {
                val model = receiver as FindContactViewModel
                val state = model.state
                val value = state.value
                // A blank username, such as only spaces, or a search already running does nothing.
                // Here state.value is written from the snapshot above, not through update, setting
                // searching and clearing result, notFound and error. The same snapshot goes to the job.
                if (!value.username.isBlank() && !value.searching) {
                    state.value = value.copy(searching = true, result = null, notFound = false, error = null)
                    model.scope.launch { model.search(value) }
                }
                return Unit
            }
            24 -> {
                val model = receiver as FindContactViewModel
                val state = model.state
                val token = model.token
                // Needs a token and no send in progress. Sending is set first so repeats are
                // ignored.
                if (token != null && !state.value.sending) {
                    state.update { it.copy(sending = true) }
                    model.scope.launch(
                        block = ChatsViewModel31(model, token, null, 12) as suspend CoroutineScope.() -> Unit
                    )
                }
                return Unit
            }
            25 -> {
                (receiver as RequestsViewModel).state.update { it.copy(confirmingDeclineAll = false) }
                return Unit
            }
            26 -> {
                val model = receiver as RequestsViewModel
                val state = model.state
                val confirmingSpam = state.value.confirmingSpam
                // The spam target is kept in a local before the state is cleared, so act still
                // gets it after the dialog closes.
                if (confirmingSpam != null) {
                    state.update { it.copy(confirmingSpam = null) }
                    model.act(confirmingSpam, RequestsViewModelOnRetry1(model, confirmingSpam, null, 4))
                }
                return Unit
            }
            27 -> {
                (receiver as RequestsViewModel).state.update { it.copy(confirmingSpam = null) }
                return Unit
            }
            28 -> {
                (receiver as RequestsViewModel).state.update { it.copy(confirmingDeclineAll = true) }
                return Unit
            }
            else -> {
                // Any classId above 28 or below 0 lands here. It closes the confirm-all dialog and
                // acts on every request under the key "all".
                val model = receiver as RequestsViewModel
                model.state.update { it.copy(confirmingDeclineAll = false) }
                model.act("all", FullFeaturesAttach5(model, null, 7))
                return Unit
            }
        }
    }
}
