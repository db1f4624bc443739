/*
 * Keeps protectedViewEnded's two strings and two flags across suspensions. On resume, it stores
 * the result, sets label's sign bit and reenters protectedViewEnded with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ProtectedViewEndedContinuation(
    val outer: com.google.zxing.Result,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var stringState0: String? = null
    var stringState1: String? = null
    var flagState0: Boolean = false
    var flagState1: Boolean = false
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.protectedViewEnded(null, null, false, false, this)
    }
}
