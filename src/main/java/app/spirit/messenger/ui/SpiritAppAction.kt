/*
 * Turns one bound receiver and a classId into a no-argument callable whose invoke runs one UI
 * action. It casts the receiver to the type that id expects: ids 0 and 13–16 expect
 * ChatLockViewModel, 1–12 ContactProfileViewModel, 17–21 SignOutViewModel, 22–27 ProfileViewModel,
 * and 28 or any other value KeyringPhoneKeys. A mismatched receiver fails with ClassCastException.
 * Each branch either updates the model's state flow in place, calls one of its handlers, or
 * launches a task on the model's own scope. The result is Unit, or what the handler or cipher
 * unwrap returns.
 */
package app.spirit.messenger.ui

import app.relay.crypto.PinLayer
import app.relay.storage.SpiritKeystore.Purpose
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.ChatLockSession
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.profile.SignOutStep

import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * classId is the only value invoke reads itself. The other arguments go unchanged to
 * FunctionReferenceImpl, which supplies the receiver.
 */
class SpiritAppAction(
    arity: Int,
    bound: Any?,
    owner: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
    private val classId: Byte,
) : FunctionReferenceImpl(arity, bound, owner, name, signature, flags), Function0<Any?> {
    override fun invoke(): Any? {
        // Negative ids and ids above 28 fall through to the else branch, which unwraps the
        // ProtectedMedia cipher.
        return when (classId.toInt()) {
            0 -> {
                (receiver as ChatLockViewModel).state.update {
                    // Clears every PIN field along with the step and error, so the lock flow
                    // restarts from nothing.
                    it.copy(form = null, oldPin = "", newPin = "", confirmPin = "", appPin = "", error = null)
                }
            }
            1 -> {
                val model = receiver as ContactProfileViewModel
                // Returns at once, and the task runs later on the model's scope. The explicit Unit
                // keeps the Job from becoming the result.
                model.scope.launch { contactProfileViewModelTask(model, 1) }
                Unit
            }
            2 -> {
                (receiver as ContactProfileViewModel).onBlockDismissed()
            }
            3 -> {
                val model = receiver as ContactProfileViewModel
                // With no chats object attached, nothing is launched.
                model.chats?.let { chats -> model.scope.launch { chatsViewModelTask(chats, model, 8) } }
                Unit
            }
            4 -> {
                val model = receiver as ContactProfileViewModel
                model.lockChat()
                Unit
            }
            5 -> {
                val model = receiver as ContactProfileViewModel
                model.chatLock?.let { gate ->
                    if (!(gate.innerCoordinator as ChatLockSession).isOpen()) {
                        model.state.update { it.copy(chatPin = ChatPinUi()) }
                    } else {
                        model.unlockChat()
                    }
                }
                Unit
            }
            6 -> {
                val model = receiver as ContactProfileViewModel
                val state = model.state
                model.chatLock?.let { gate ->
                    val pin = state.value.chatPin?.pin ?: return@let
                    // Busy is set and the old error cleared synchronously, before the redeem
                    // coroutine is launched.
                    state.update { it.copy(chatPin = it.chatPin?.copy(busy = true, error = null)) }
                    model.scope.launch { redeemViewModelTask(gate, pin, model, 13) }
                }
                Unit
            }
            7 -> {
                (receiver as ContactProfileViewModel).state.update { it.copy(chatPin = null) }
            }
            8 -> {
                val model = receiver as ContactProfileViewModel
                model.block()
                Unit
            }
            9 -> {
                (receiver as ContactProfileViewModel).state.update { it.copy(confirmingBlock = true) }
            }
            10 -> {
                val model = receiver as ContactProfileViewModel
                model.remove()
                Unit
            }
            11 -> {
                (receiver as ContactProfileViewModel).onRemoveDismissed()
            }
            12 -> {
                (receiver as ContactProfileViewModel).state.update { it.copy(confirmingRemove = true) }
            }
            13 -> {
                (receiver as ChatLockViewModel).state.update { it.copy(confirmingRemove = true) }
            }
            14 -> {
                val model = receiver as ChatLockViewModel
                val state = model.state
                // Closes the confirm dialog and marks the model busy before the removal task
                // starts.
                state.update { it.copy(busy = true, confirmingRemove = false) }
                model.onRemoveConfirmed()
                Unit
            }
            15 -> {
                (receiver as ChatLockViewModel).onRemoveDismissed()
            }
            16 -> {
                (receiver as ChatLockViewModel).onSubmit()
            }
            17 -> {
                val model = receiver as SignOutViewModel
                model.state.update { it?.copy(step = SignOutStep.Pin, pin = "", pinError = null) }
                Unit
            }
            18 -> {
                (receiver as SignOutViewModel).state.update {
                    // Only the Confirm step is reset. Any other step, or a null state, is returned
                    // unchanged.
                    if (it != null && it.step == SignOutStep.Confirm) it.copy(pin = "", error = null, busy = false) else it
                }
            }
            19 -> {
                val model = receiver as SignOutViewModel
                val state = model.state
                // With no sign-out state there is nothing to submit.
                val current = state.value ?: return Unit
                // Ignores taps outside the Pin step or while busy, so a second tap cannot start a
                // second check.
                if (current.step == SignOutStep.Pin && !current.busy) {
                    val lock = model.lock
                    if (lock == null) {
                        // With no lock configured, there is no PIN to verify and sign-out proceeds
                        // immediately.
                        model.signOut()
                    } else {
                        state.update { it?.copy(busy = true, error = null) }
                        model.scope.launch { messengerDownloadStateTask(current, lock, model, 16) }
                    }
                }
                Unit
            }
            20 -> {
                (receiver as SignOutViewModel).signOut()
            }
            21 -> {
                (receiver as SignOutViewModel).onDismiss()
            }
            22 -> {
                (receiver as ProfileViewModel).onDeleteDismissed()
            }
            23 -> {
                val model = receiver as ProfileViewModel
                // profileCreateInviteTask is evaluated here on the caller's thread, and only its
                // result is handed to busy.
                model.busy(profileCreateInviteTask(model, 1))
                Unit
            }
            24 -> {
                val model = receiver as ProfileViewModel
                model.busy(profileCreateInviteTask(model, 0))
                Unit
            }
            25 -> {
                (receiver as ProfileViewModel).state.update { it.copy(confirmingDelete = true, deleteConfirmation = "") }
            }
            26 -> {
                val model = receiver as ProfileViewModel
                val state = model.state
                val scope = model.scope
                val current = state.value
                // The lowercased input must equal the username exactly. For example, typing
                // "ALICE" passes for username "alice" but never for "Alice". A deletion already in
                // progress also blocks a repeat.
                if (current.deleteConfirmation.lowercase() != current.username || current.deleting) {
                    return Unit
                }
                state.update { it.copy(busy = true, error = null, deleting = true, deleteError = null) }
                // An active deletion is reused, so repeated confirmations share one job.
                var existing = model.deletion?.takeIf { it.isActive }
                if (existing == null) {
                    // Runs under its own supervisor so a failed deletion does not cancel the view model scope.
                    existing = scope.async(SupervisorJob(scope.coroutineContext[Job])) { profileDeletionTask(model, 1) }
                    model.deletion = existing
                    // Clears the field when the job finishes either way, so a later confirm starts
                    // a new deletion.
                    existing.invokeOnCompletion { model.deletion = null }
                }
                // The shared deferred goes to a separate coroutine, so invoke returns without
                // waiting.
                scope.launch { chatsViewModelTask(model, existing, 20) }
                Unit
            }
            27 -> {
                val notifications = (receiver as ProfileViewModel).notifications
                if (notifications != null) {
                    // Non-null notifications must be a MainActivity, or the cast throws.
                    PinLayer.postNewMessage(notifications as MainActivity, 'm')
                }
                Unit
            }
            28 -> {
                val keyring = (receiver as KeyringPhoneKeys).keyring()
                // Locking the keyring serializes keystore access with any other code that
                // synchronizes on the same object.
                synchronized(keyring) {
                    keyring.keystore.unwrapCipher(Purpose.SpiritMode)
                }
            }
            else -> {
                val keyring = (receiver as KeyringPhoneKeys).keyring()
                synchronized(keyring) {
                    keyring.keystore.unwrapCipher(Purpose.ProtectedMedia)
                }
            }
        }
    }
}
