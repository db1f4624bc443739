// ContinuationImpl is internal to the Kotlin standard library.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.crypto.ReceivedEnvelope
import app.relay.storage.ContactIdentity
import app.spirit.identity.Contact
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * @see Messenger.handleContactMessage
 */
class HandleContactMessageState(val messenger: Messenger, completion: ContinuationImpl) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    /**
     * These fields keep Messenger.handleContactMessage's long value, identity, envelope and
     * contact across a suspension.
     */
    var savedLong: Long = 0
    var identity: ContactIdentity? = null
    var envelope: ReceivedEnvelope? = null
    /**
     * Both callbacks are typed Any?, so whatever reads them back has to cast them to their real
     * type.
     */
    var firstCallback: Any? = null
    var secondCallback: Any? = null
    var contact: Contact? = null
    var label: Int = 0
    var result: Result<Any?> = Result.success(null)
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // OR-ing Integer.MIN_VALUE into label keeps the step in the low bits, so label 4 still
        // yields 4 once the sign bit is masked off, before Messenger.handleContactMessage is
        // re-entered with null, 0L and this object.
        this.label = this.label or Integer.MIN_VALUE
        return messenger.handleContactMessage(null, null, 0L, null, null, this)
    }
}
