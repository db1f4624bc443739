/*
 * Asks the accounts messenger for a new invite, then writes its code and a readable expiry into
 * the profile state. The work result arrives either straight from the call or through a resume,
 * and both paths meet at the cast and the state update.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.InviteInfo
import app.spirit.messenger.data.MessengerCreateInvite
import app.spirit.ui.screens.conversation.ProfileUiState

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Creates an invite and puts its code and expiry into the profile state. */
class ProfileViewModelOnCreateInvite(
    val model: ProfileViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Boolean = false

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelOnCreateInvite(model, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        val created: Any?
        if (label) {
            // On resume the created invite comes in as the result, and a failed work call is
            // rethrown here.
            created = result.getOrThrow()
        } else {
            result.getOrThrow()
            val accounts = model.accounts
            label = true
            created = accounts.work(MessengerCreateInvite(accounts, null, 0), this)
            if (created == suspended) return suspended
        }
        val info = created as InviteInfo
        val state = model.state
        // Retries until compareAndSet succeeds, so a change made elsewhere between the read and
        // the write is kept instead of overwritten; copy leaves every other field as it was.
        while (true) {
            val value = state.value
            val current = value as ProfileUiState
            val code = info.code
            val dateText = model.dateText
            // If dateText renders the expiry as "in 7 days", inviteExpires becomes "expires in 7
            // days".
            val expiresAt = info.expiresAt
            if (state.compareAndSet(value, current.copy(
                    inviteCode = code,
                    inviteExpires = "expires " + dateText(expiresAt),
                )
            )) break
        }
        return Unit
    }
}
