/*
 * Starts collecting the accounts version flow with a WalletViewModelCollector bound to the model.
 * The collect call is made once and keeps running until the scope is cancelled, and the block
 * always reports itself suspended to its caller.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import kotlinx.coroutines.CoroutineScope

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Collects the accounts' version flow for as long as the scope lives. */
class ProfileViewModelCollect(
    val model: ProfileViewModel,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion), Function2<CoroutineScope?, Continuation<Any?>, Any?> {
    var label: Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> =
        ProfileViewModelCollect(model, completion as Continuation<Any?>)

    override fun invoke(p1: CoroutineScope?, p2: Continuation<Any?>): Any? {
        (create(p1, p2) as ProfileViewModelCollect).invokeSuspend(Result.success(Unit))
        return COROUTINE_SUSPENDED
    }

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        // A second entry would mean a resume after collect returned, which this block has no state
        // for, so it throws.
        if (label) {
            // A resume with a failure (the scope's cancellation ending collect) rethrows it.
            result.getOrThrow()
            throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
        }
        result.getOrThrow()
        val version = model.accounts.version
        val collector = WalletViewModelCollector(model, 17)
        // Set before collecting so that any later resume reaches the check above instead of
        // collecting twice.
        label = true
        version.collect(collector, this)
        return suspended
    }
}
