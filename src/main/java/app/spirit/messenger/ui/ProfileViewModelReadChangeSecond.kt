/*
 * Stores the flag through the privacy messenger when one exists, then reloads the profile; label
 * records the step, with 0 the first entry, 1 a resume after the store and 2 a resume after
 * reload.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.MessengerCreateInvite

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Stores the setting through the privacy messenger, when there is one, then reloads the profile. */
class ProfileViewModelReadChangeSecond(
    val model: ProfileViewModel,
    val on: Boolean,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Int = 0

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelReadChangeSecond(model, on, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 2) {
            result.getOrThrow()
            return Unit
        }
        if (label == 0) {
            result.getOrThrow()
            val privacy = model.privacy
            // A null privacy messenger skips the store, so the block reaches reload directly on
            // its first entry.
            if (privacy != null) {
                label = 1
                val stored = privacy.work(MessengerCreateInvite(privacy, on, null, 5), this)
                if (stored == suspended) return suspended
            }
        } else if (label != 1) {
            // Any other label value is a state this block never sets, so it throws.
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            result.getOrThrow()
        }
        // Must be set before reload, because a suspended reload resumes this block and has to
        // reach the finished branch, not rerun the store.
        label = 2
        if (model.reload(this) === suspended) return suspended
        return Unit
    }
}
