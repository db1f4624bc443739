/*
 * Keeps protectedV2Breach's two string locals across suspensions. On resume, it stores the result,
 * flags label's sign bit and calls protectedV2Breach again with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ProtectedV2BreachContinuation(
    val outer: com.google.zxing.Result,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var stringState0: String? = null
    var stringState1: String? = null
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.protectedV2Breach(null, null, null, this)
    }
}
