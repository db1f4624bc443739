// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.storage.OutboxEntry
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.flushOutbox
 */
class FlushOutboxState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * savedLong, iterator, entry, text and savedFlag keep Messenger.flushOutbox's working values
     * across a suspension.
     */
    var savedLong: Long = 0

    /**
     * Holding the iterator itself keeps the current position in the outbox walk.
     */
    var iterator: Iterator<*>? = null

    var entry: OutboxEntry? = null
    var text: String? = null
    var savedFlag: Boolean = false
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // Setting the sign bit leaves the step number in the low bits intact, e.g. 3 stays
        // recoverable as 3, before Messenger.flushOutbox is re-entered with 0L and this object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.flushOutbox(0L, this)
    }
}
