/*
 * Routes a single-argument UI callback to one of several view models, chosen by the classId byte
 * fixed at construction. The bound receiver inherited from FunctionReferenceImpl is cast to the
 * view model that branch expects, and the argument is cast to Boolean or String. A mismatched
 * receiver, id or argument type therefore throws ClassCastException at call time. Most branches
 * either call a view model method or rewrite its state flow with update, clearing stale error or
 * result fields alongside the new input. Every branch returns Unit.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.onboarding.passwordStrength
import app.spirit.messenger.data.unblock

import kotlin.jvm.internal.FunctionReferenceImpl

import kotlinx.coroutines.flow.update

/** Bound callbacks for the profile, backup, PIN and contact screens; [classId] selects the target. */
class SpiritAppCallback(
    arity: Int,
    boundReceiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val classId: Byte,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags), Function1<Any?, Any?> {

    /**
     * Reads classId on every call, so the same instance always dispatches to the same branch.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId.toInt()) {
            0 -> {
                val enabled = arg as Boolean
                val model = receiver as ProfileViewModel
                val lock: AppSession? = model.lock
                // The wipe setting is changed only when a session lock exists. The state is
                // refreshed either way, so without a lock wipeAfterTenWrongPins becomes null.
                if (lock != null) {
                    lock.guard.setWipeEnabled(enabled)
                }
                model.state.update { it.copy(wipeAfterTen = lock?.wipeAfterTenWrongPins()) }
            }
            1 -> {
                val s = arg as String
                val model = receiver as ProfileViewModel
                // Editing the delete confirmation clears any earlier deleteError, so the old
                // message doesn't stay under new input.
                model.state.update { it.copy(deleteConfirmation = s, deleteError = null) }
            }
            2 -> (receiver as ProfileViewModel).onNotifications(arg as Boolean)
            3 -> (receiver as ProfileViewModel).onStayConnected(arg as Boolean)
            4 -> (receiver as ProfileViewModel).onDiscreet(arg as Boolean)
            5 -> (receiver as ProfileViewModel).onPushWakeups(arg as Boolean)
            6 -> {
                val enabled = arg as Boolean
                val model = receiver as ProfileViewModel
                // The send-receipt, read-receipt, discoverability and sign-out branches run their
                // messenger call through busy rather than updating state directly.
                model.busy { model.messenger.setSendReadReceipts(enabled) }
            }
            7 -> {
                val enabled = arg as Boolean
                val model = receiver as ProfileViewModel
                model.busy { model.messenger.setReadReceipts(enabled) }
            }
            8 -> {
                val discoverable = arg as Boolean
                val model = receiver as ProfileViewModel
                model.busy { model.messenger.setDiscoverable(discoverable) }
            }
            9 -> {
                val s = arg as String
                val model = receiver as ProfileViewModel
                model.busy { model.messenger.work { model.messenger.unblock(s) } }
            }
            10 -> (receiver as SpiritPrivacyViewModel).onProtectByDefault(arg as Boolean)
            11 -> {
                val s = arg as String
                val model = receiver as EnableBackupViewModel
                model.state.update { it.copy(pinError = null, pin = s) }
            }
            12 -> {
                val s = arg as String
                val model = receiver as EnableBackupViewModel
                model.state.update { it.copy(current = s, error = null) }
            }
            13 -> (receiver as EnableBackupViewModel).onSaved(arg as Boolean)
            14 -> (receiver as EnableBackupViewModel).onPassword(arg as String)
            15 -> (receiver as EnableBackupViewModel).onConfirm(arg as String)
            16 -> {
                val s = arg as String
                val model = receiver as NewBackupViewModel
                model.state.update { it.copy(pin = s, pinError = null) }
            }
            17 -> {
                val s = arg as String
                val model = receiver as NewBackupViewModel
                model.state.update { current ->
                    current.copy(
                        password = current.password.copy(password = s, strength = passwordStrength(s), error = null)
                    )
                }
            }
            18 -> {
                val s = arg as String
                val model = receiver as NewBackupViewModel
                model.state.update { current ->
                    current.copy(password = current.password.copy(confirm = s, error = null))
                }
            }
            19 -> {
                val understood = arg as Boolean
                (receiver as NewBackupViewModel).state.update { current ->
                    current.copy(password = current.password.copy(error = null, saved = understood))
                }
            }
            20 -> {
                val s = arg as String
                val model = receiver as BackupCheckViewModel
                // A new entry also drops the previous check result, so a shown outcome never
                // refers to text the user has since changed.
                model.state.update { it.copy(password = s, result = null) }
            }
            21 -> {
                val s = arg as String
                val model = receiver as LockedChatsViewModel
                // pin is nullable. When it is null, the safe call keeps it null and the typed
                // entry is discarded.
                model.state.update { current -> current.copy(pin = current.pin?.copy(pin = s)) }
            }
            // Ids 22 to 24 call the same EnableBackupViewModel methods as ids 13 to 15.
            22 -> (receiver as EnableBackupViewModel).onSaved(arg as Boolean)
            23 -> (receiver as EnableBackupViewModel).onPassword(arg as String)
            24 -> (receiver as EnableBackupViewModel).onConfirm(arg as String)
            25 -> {
                val s = arg as String
                val model = receiver as PinChangeViewModel
                // The PIN goes to the model's chooser instead of being written into state here.
                model.chooser.onPin(s)
            }
            26 -> {
                val showPin = arg as Boolean
                (receiver as PinChangeViewModel).state.update { it.copy(wipeAfterTen = showPin) }
            }
            27 -> {
                val s = arg as String
                val model = receiver as FindContactViewModel
                // Usernames: trimmed, leading "@" dropped, at most 24 characters.
                model.state.update {
                    // Any new query discards the last lookup outcome. For example, "  @alice " is
                    // stored as "alice", with match, notFound and error reset.
                    it.copy(
                        username = s.trim().removePrefix("@").take(24),
                        result = null,
                        notFound = false,
                        error = null,
                    )
                }
            }
            28 -> {
                val s = arg as String
                val model = receiver as FindContactViewModel
                model.state.update {
                    // The message is trimmed and capped at 64 characters, so 70 characters of text
                    // keep only the first 64.
                    it.copy(invite = s.trim().take(64), result = null, notFound = false, error = null)
                }
            }
            else -> {
                // Every classId above 28, or negative, lands here and is handled as a
                // RequestsViewModel message edit.
                val s = arg as String
                val model = receiver as RequestsViewModel
                model.state.update { it.copy(confirmingSpam = s) }
            }
        }
        return Unit
    }
}
