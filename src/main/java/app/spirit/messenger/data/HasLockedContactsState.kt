// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.hasLockedContacts
 */
class HasLockedContactsState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * Only the step counter and the last result are kept, because Messenger.hasLockedContacts
     * saves no other value across a suspension.
     */
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The step count in the low bits survives setting the sign bit, so label 2 still yields 2
        // when Messenger.hasLockedContacts is re-entered with this object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.hasLockedContacts(this)
    }
}
