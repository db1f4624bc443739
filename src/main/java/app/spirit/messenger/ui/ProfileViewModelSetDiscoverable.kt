/*
 * Turns discoverability on or off through the accounts messenger by passing the chosen flag into a
 * MessengerSetDiscoverable job.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.MessengerSetDiscoverable

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Switches discoverability on the accounts messenger. */
class ProfileViewModelSetDiscoverable(
    val model: ProfileViewModel,
    val on: Boolean,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Boolean = false

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelSetDiscoverable(model, on, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        // Reached only on a resume after the work call suspended; it surfaces the work's failure,
        // if there was one.
        if (label) {
            result.getOrThrow()
            return Unit
        }
        result.getOrThrow()
        val accounts = model.accounts
        // Set before the call so that a later resume takes the branch above.
        label = true
        if (accounts.work(MessengerSetDiscoverable(accounts, on, null), this) === suspended) return suspended
        return Unit
    }
}
