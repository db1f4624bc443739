/*
 * Runs the accounts pay job as a two-state suspend block. The first entry starts accounts.work
 * with a PhoneOrdersPay job, and a resume after a suspension only rethrows any failure and
 * finishes with Unit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.PhoneOrdersPay

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED

/** Runs the pay job on the accounts messenger. */
class ProfileViewModelWork(
    val model: ProfileViewModel,
    completion: kotlin.coroutines.Continuation<kotlin.Any?>?,
) : kotlin.coroutines.jvm.internal.SuspendLambda(2, completion),
    kotlin.jvm.functions.Function2<kotlinx.coroutines.CoroutineScope?, kotlin.coroutines.Continuation<kotlin.Any?>, kotlin.Any?> {
    /**
     * False until the work call is issued; true means the next entry is a resume.
     */
    var label: kotlin.Boolean = false

    @Suppress("UNCHECKED_CAST")
    override fun create(
        value: kotlin.Any?,
        completion: kotlin.coroutines.Continuation<*>,
    ): kotlin.coroutines.Continuation<kotlin.Unit> =
        ProfileViewModelWork(model, completion as kotlin.coroutines.Continuation<kotlin.Any?>)

    /**
     * Returns whatever invokeSuspend returns, so the caller sees either Unit or the suspended
     * marker.
     */
    override fun invoke(
        p1: kotlinx.coroutines.CoroutineScope?,
        p2: kotlin.coroutines.Continuation<kotlin.Any?>,
    ): kotlin.Any? =
        (create(p1, p2) as ProfileViewModelWork).invokeSuspend(kotlin.Result.success(kotlin.Unit))

    override fun invokeSuspend(result: kotlin.Result<kotlin.Any?>): kotlin.Any? {
        val suspended = COROUTINE_SUSPENDED
        if (label) {
            result.getOrThrow()
            return Unit
        }
        result.getOrThrow()
        val accounts = model.accounts
        // Flipped before the call because work may resume this block later, and that resume must
        // land in the finished branch rather than start the job a second time.
        label = true
        val returned = accounts.work(PhoneOrdersPay(accounts, null), this)
        if (returned == suspended) return suspended
        return Unit
    }
}
