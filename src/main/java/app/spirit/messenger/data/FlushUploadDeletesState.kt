// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.network.AttachmentClient
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.flushUploadDeletes
 */
class FlushUploadDeletesState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * Keeps the AttachmentClient in use while Messenger.flushUploadDeletes is suspended.
     */
    var client: AttachmentClient? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit is added to label while its low bits are kept, so a label of 1 becomes
        // Integer.MIN_VALUE or 1 before Messenger.flushUploadDeletes is called again with this
        // object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.flushUploadDeletes(this)
    }
}
