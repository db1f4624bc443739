/*
 * The suspend bodies SpiritAppAction launches on a view model's scope: marking a contact verified,
 * cancelling a privacy request, opening the chat lock with its PIN, checking the app PIN before a
 * sign-out, creating invites, and deleting the account with its follow-up. Each reports a refusal
 * in the view model's own state, the way its other actions do.
 */
package app.spirit.messenger.ui

import androidx.compose.ui.node.NodeChain
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.ChatPinResult
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.cancelPrivacyRequest
import app.spirit.messenger.data.deleteAccount
import app.spirit.messenger.data.markContactVerified
import app.spirit.ui.screens.conversation.ChatPinUi
import app.spirit.ui.screens.profile.SignOutUi
import java.util.WeakHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.update
import okio.Options

/** Checks the app PIN; null when it matched, otherwise the line the PIN prompt shows. */
internal suspend fun appPinProblem(lock: AppSession, pin: String): String? {
    val chars = pin.toCharArray()
    val checked = try { lock.confirmPin(chars) } finally { chars.fill('\u0000') }
    return when (checked) {
        PinCheckResult.Ok -> null
        is PinCheckResult.Wait -> "Too many wrong PINs. Try again later."
        is PinCheckResult.Wrong -> "That isn't your app PIN."
        else -> "Spirit was locked. Unlock it again, then try once more."
    }
}

/** Contact profile work by kind: 1 marks the contact verified. */
internal suspend fun contactProfileViewModelTask(model: ContactProfileViewModel, kind: Int) {
    try {
        model.contacts.markContactVerified(model.contactId)
        model.reload()
    } catch (e: UserFacingException) {
        model.error.value = e.message
    }
}

/** Kind 8: withdraws our privacy mode request to the contact. */
internal suspend fun chatsViewModelTask(chats: Messenger, model: ContactProfileViewModel, kind: Int) {
    try {
        chats.cancelPrivacyRequest(model.contactId)
        model.reload()
    } catch (e: UserFacingException) {
        model.error.value = e.message
    }
}

/** Kind 13: opens the chat lock with [pin], then takes the chat from behind it. */
internal suspend fun redeemViewModelTask(gate: NodeChain, pin: String, model: ContactProfileViewModel, kind: Int) {
    val result = gate.open(pin.toCharArray())
    if (result == ChatPinResult.Ok || result == ChatPinResult.NoLock) {
        model.state.update { it.copy(chatPin = null) }
        model.unlockChat()
    } else {
        model.state.update { it.copy(chatPin = ChatPinUi(error = Options.chatPinErrorText(result))) }
    }
}

/** Kind 16: the sign-out PIN step; a matching app PIN signs out, anything else shows why not. */
internal suspend fun messengerDownloadStateTask(current: SignOutUi, lock: AppSession, model: SignOutViewModel, kind: Int) {
    val problem = appPinProblem(lock, current.pin)
    if (problem == null) {
        model.signOut()
    } else {
        model.state.update { it?.copy(pin = "", pinError = problem, busy = false) }
    }
}

/** The invite job [ProfileViewModel.busy] runs: kind 0 a find-me invite, any other a sign-up invite. */
@Suppress("UNCHECKED_CAST")
internal fun profileCreateInviteTask(model: ProfileViewModel, kind: Int): suspend () -> Unit =
    (if (kind == 0) ProfileViewModelOnCreateInvite(model, null) else ProfileViewModelOnCreateInviteSignup(model, null)) as suspend () -> Unit

/** Kind 1: deletes the account at the directory and everything of it on this phone. */
internal suspend fun profileDeletionTask(model: ProfileViewModel, kind: Int) {
    model.accounts.deleteAccount()
}

/** Kind 20: waits for the shared deletion; success hands the phone back to the start, failure shows. */
internal suspend fun chatsViewModelTask(model: ProfileViewModel, deletion: Deferred<Unit>, kind: Int) {
    try {
        deletion.await()
        model.state.update { it.copy(busy = false, deleting = false, confirmingDelete = false, deleteConfirmation = "") }
        model.lock?.refresh()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val message = (e as? UserFacingException)?.message ?: "The account couldn't be deleted. Please try again."
        model.state.update { it.copy(busy = false, deleting = false, deleteError = message) }
    }
}

private val deletions = WeakHashMap<ProfileViewModel, Deferred<Unit>>()

/** The account deletion in progress for this view model, shared by repeated confirmations. */
internal var ProfileViewModel.deletion: Deferred<Unit>?
    get() = synchronized(deletions) { deletions[this] }
    set(value) {
        synchronized(deletions) { if (value == null) deletions.remove(this) else deletions[this] = value }
    }
