/*
 * Keeps what the collector's emit needs to continue after a suspension; a resume stores the
 * outcome here and hands this object back to emit.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation of the collector's emit; resuming re-enters it. */
class ProfileViewModelEmit(
    val outer: WalletViewModelCollector,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks this continuation as resuming, so emit carries on from its saved
        // label instead of starting over.
        label = label or Int.MIN_VALUE
        return outer.emit(0L, this)
    }
}
