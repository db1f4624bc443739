/*
 * Sends a Spirit mode request, on or off, for the contact held by a SpiritRequestViewModel,
 * through that model's spirit messenger.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import app.spirit.messenger.data.work
import app.spirit.messenger.data.MessengerRequestSpiritMode

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Asks for Spirit mode with the model's contact. */
class ProfileViewModelRequestSpiritMode(
    val model: SpiritRequestViewModel,
    val on: Boolean,
    completion: Continuation<Any?>?,
) : SuspendLambda(1, completion), Function1<Continuation<Any?>?, Any?> {
    var label: Boolean = false

    override fun invoke(p1: Continuation<Any?>?): Any? =
        ProfileViewModelRequestSpiritMode(model, on, p1).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        val suspended = COROUTINE_SUSPENDED
        // A resume after the request suspended only rethrows any failure and finishes.
        if (label) {
            result.getOrThrow()
            return Unit
        }
        result.getOrThrow()
        val spirit = model.spirit
        // Both values are read once, on the first entry, so a later change to the model does not
        // alter this request.
        val contactId = model.contactId
        label = true
        if (spirit.work(MessengerRequestSpiritMode(spirit, contactId, on, null, 4), this) === suspended) return suspended
        return Unit
    }
}
