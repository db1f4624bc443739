// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.crypto.PlainMessage
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.encryptPayload
 */
class EncryptPayloadState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * Keeps the PlainMessage while Messenger.encryptPayload is suspended.
     */
    var plainMessage: PlainMessage? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR-ing in the sign bit keeps the low bits of label, so label 1 becomes Integer.MIN_VALUE
        // or 1 and the saved step survives when Messenger.encryptPayload is re-entered with this
        // object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.encryptPayload(null, null, this)
    }
}
