/*
 * Keeps openProtectedV2's string, entry and byte locals across suspensions. On resume, it hands
 * itself back to that function together with the result.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class OpenProtectedV2Continuation(
    val outer: com.google.zxing.Result,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var stringState0: String? = null
    var stringState1: String? = null
    var entryState2: Any? = null
    var bytesState6: ByteArray? = null
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        // The sign bit on label marks this call as a resumption of the saved state.
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.openProtectedV2(null, null, null, this)
    }
}
