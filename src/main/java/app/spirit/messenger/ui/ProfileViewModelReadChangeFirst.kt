/*
 * Stores the flag through the privacy messenger, if there is one, and then reloads the profile, as
 * a three-state suspend block: label 0 is the first entry, 1 a resume after the store, 2 a resume
 * after the reload.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.MessengerCreateInvite

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Stores the setting through the privacy messenger, when there is one, then reloads the profile. */
class ProfileViewModelReadChangeFirst(
    val model: ProfileViewModel,
    val on: Boolean,
    completion: Continuation<Any?>?
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Int = 0

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelReadChangeFirst(model, on, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label == 2) {
            result.getOrThrow()
            return Unit
        }
        if (label == 0) {
            result.getOrThrow()
            val privacy = model.privacy
            // With no privacy messenger the store is skipped: label goes from 0 straight to 2 and
            // the block moves on to reload without suspending in between.
            if (privacy != null) {
                label = 1
                val stored = privacy.work(MessengerCreateInvite(privacy, on, null, 7), this)
                if (stored == suspended) return suspended
            }
        } else if (label != 1) {
            // Any label other than 0, 1 or 2 is a state this block never sets, so it throws.
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        } else {
            result.getOrThrow()
        }
        // Set before reload so a resume from reload lands in the first check and finishes.
        label = 2
        if (model.reload(this) === suspended) return suspended
        return Unit
    }
}
