/*
 * Holds the resume state for WalletViewModel11.emit in label and result; when resumed, it stores
 * the result, sets the sign bit of label and calls emit again with this continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")

package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class SpiritRequestViewModelEmitContinuation(private val owner: WalletViewModel11, completion: Continuation<Any?>?):
    ContinuationImpl(completion) {
    var label: Int = 0

    var result: Any? = null
    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result.value
        // Integer.MIN_VALUE ORs only the top bit, leaving the low bits of label unchanged.
        label = label or Integer.MIN_VALUE
        // Re-enters emit with this continuation so it resumes where it suspended.
        return (owner::emit as (Long, Continuation<Any?>) -> Any?)(0L, this)
    }
}
