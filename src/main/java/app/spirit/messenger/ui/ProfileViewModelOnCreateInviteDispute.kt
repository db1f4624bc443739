/*
 * Opens a dispute through the privacy messenger when the model has one, then clears backupDone in
 * the profile state. With no privacy messenger the block skips straight to the state update and
 * never suspends.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.PhoneOrdersOpenDispute
import app.spirit.ui.screens.conversation.ProfileUiState

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Opens a dispute through the privacy messenger, when there is one, then clears the flag. */
class ProfileViewModelOnCreateInviteDispute(
    val model: ProfileViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Boolean = false

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelOnCreateInviteDispute(model, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label) {
            result.getOrThrow()
        } else {
            result.getOrThrow()
            // label is set only when the work call is actually made, so a resume always comes
            // through the first branch and never reissues the dispute.
            model.privacy?.also {
                label = true
                if (it.work(PhoneOrdersOpenDispute(it, null), this) === suspended) return suspended
            }
        }
        val state = model.state
        // Compare-and-set loop: a failed write rereads the current state and tries again, keeping
        // every other field intact.
        while (true) {
            val value = state.value
            if (state.compareAndSet(
                    value,
                    (value as ProfileUiState).copy(
                        backupDone = false,
                    )
                )
            ) {
                break
            }
        }
        return Unit
    }
}
