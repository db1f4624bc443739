/*
 * A one-argument suspend block whose answer is always false; it never suspends, so a caller gets
 * false on the same call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend block that always answers false. */
class ProfileViewModelFalse(completion: Continuation<Any?>?) :
    SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    override fun invoke(p1: Continuation<Any?>?): Any {
        // The fresh instance only rethrows a failed result, and its own false is dropped in favour
        // of the literal below.
        ProfileViewModelFalse(p1).invokeSuspend(Result.success(Unit))
        return false
    }

    override fun invokeSuspend(result: Result<Any?>): Any {
        result.getOrThrow()
        return false
    }
}
