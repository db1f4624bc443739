/*
 * Asks the accounts messenger for a signup invite and copies its text and remaining count into the
 * profile state. It has the same shape as a plain invite: start the work call or take its result
 * on resume, cast it, then retry a compare-and-set until the write lands.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.MessengerCreateInvite
import app.spirit.messenger.data.SignupInvite
import app.spirit.ui.screens.conversation.ProfileUiState

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Creates a signup invite and puts its text and remaining count into the profile state. */
class ProfileViewModelOnCreateInviteSignup(
    val model: ProfileViewModel,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    /**
     * Whether the work call has been issued; true means this entry is a resume carrying the
     * created invite.
     */
    var label: Boolean = false

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelOnCreateInviteSignup(model, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val created: Any?
        if (label) {
            created = result.getOrThrow()
        } else {
            result.getOrThrow()
            val accounts = model.accounts
            label = true
            created = accounts.work(MessengerCreateInvite(accounts, null, 1), this)
            if (created == suspended) return suspended
        }
        // The cast throws ClassCastException if the work answers with anything other than a
        // SignupInvite.
        val invite = created as SignupInvite
        val state = model.state
        // Each pass rereads the state, so a concurrent change forces a retry rather than being
        // lost, and copy keeps the other fields.
        while (true) {
            val value = state.value
            val current = value as ProfileUiState
            val text = invite.text
            val remaining = invite.remaining
            if (state.compareAndSet(value, current.copy(
                    joinInvitesRemaining = remaining,
                    joinInviteText = text,
                )
            )) break
        }
        return Unit
    }
}
