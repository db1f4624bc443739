/*
 * Holds the lambda, Mutex and int counter that PhoneGallery.locked keeps across suspension, and
 * re-enters locked with null as its first argument.
 */
package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.SuspendLambda

import kotlinx.coroutines.sync.Mutex

// Suspension state of PhoneGallery.locked
class PhoneGalleryLockedContinuation(val `this$0`: PhoneGallery, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var `L$0`: SuspendLambda? = null
    var `L$1`: Mutex? = null
    var `I$0`: Int = 0
    var result: Any? = null
    var label: Int = 0
    override
    fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // Setting the sign bit tells locked this is a resumption, so it reads the saved fields.
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.locked(null, this)
    }
}
