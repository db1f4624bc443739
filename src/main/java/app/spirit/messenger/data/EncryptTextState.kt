// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.crypto.PlainMessage
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.encryptText
 */
class EncryptTextState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * Carries the PlainMessage across a suspension of Messenger.encryptText.
     */
    var plainMessage: PlainMessage? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit is set without touching the low bits, so a label of 2 still reads 2 once
        // the sign bit is masked off, before control goes back to Messenger.encryptText.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.encryptText(null, null, this)
    }
}
