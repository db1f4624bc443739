/*
 * Supplies three one-shot suspend actions for SpiritRequestViewModel.run, selected by classId.
 * Action 0 runs a Block for the contact, action 1 requests Spirit Mode on, and any other value
 * requests it off. invoke builds a fresh instance with the caller's completion and starts it.
 * invokeSuspend starts the work on first entry, and on resume it rethrows any failure or finishes
 * with Unit. label records that the work has started, so a resumed call never sends it again.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.ui

import app.spirit.messenger.data.Block
import app.spirit.messenger.data.RequestSpiritMode
import app.spirit.messenger.data.SendGate
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Spirit Mode actions handed to [SpiritRequestViewModel.run]; [classId] picks which one runs. */
internal class SpiritRequestViewModelOnCancel1(private val model: SpiritRequestViewModel, completion: Continuation<Any?>?, private val classId: Byte, ): SuspendLambda(
        1, completion), Function1<Continuation<Any?>, Any?> {
    var label: Boolean = false



    /**
     * The current instance's state is ignored, so label starts false on every run; any classId
     * other than 0 or 1 maps to 2.
     */
    override fun invoke(completion: Continuation<Any?>): Any? = when (classId.toInt()) {
        0 -> SpiritRequestViewModelOnCancel1(model, completion, 0).invokeSuspend(Result.success(Unit))

        1 -> SpiritRequestViewModelOnCancel1(model, completion, 1).invokeSuspend(Result.success(Unit))

        else -> SpiritRequestViewModelOnCancel1(model, completion, 2).invokeSuspend(Result.success(Unit))
    }



    override fun invokeSuspend(result: Result<Any?>): Any? {
        val spirit = model.spirit
        val contactId = model.contactId
        when (classId.toInt()) {
            0 -> {
                // On resume, this rethrows a failure from the suspended work before label is
                // checked, so the error reaches the completion.
                result.getOrThrow()
                if (!label) {
                    label = true
                    val outcome = suspend { spirit.work(Block(spirit, contactId)) }
                        .startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }

            1 -> {
                result.getOrThrow()
                if (!label) {
                    label = true
                    // Requests, unlike Block, pass SendGate.check first; a throw there stops the
                    // action before work is called.
                    SendGate.check()
                    val outcome = suspend { spirit.work(RequestSpiritMode(spirit, contactId, on = true)) }
                        .startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }

            else -> {
                result.getOrThrow()
                if (!label) {
                    label = true
                    SendGate.check()
                    val outcome = suspend { spirit.work(RequestSpiritMode(spirit, contactId, on = false)) }
                        .startCoroutineUninterceptedOrReturn(this)
                    if (outcome === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
                }
            }
        }
        // Reached either when work returns without suspending or on the resume that follows it.
        return Unit
    }

}
