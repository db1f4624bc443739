/*
 * Holds the PinGuard, key and gallery that PhoneGallery.enrolled needs after suspension, and
 * re-enters enrolled on resume.
 */
package app.spirit.messenger.data

import app.relay.storage.PinGuard

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of PhoneGallery.enrolled
class PhoneGalleryEnrolledContinuation(val `this$0`: PhoneGallery, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var `L$0`: PinGuard? = null
    var `L$2`: PhoneGalleryKey? = null
    var `L$3`: PhoneGallery? = null
    var result: Any? = null
    var label: Int = 0
    override
    fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // The sign bit flags this object as resuming, so enrolled reuses these fields instead of
        // starting over.
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.enrolled(this)
    }
}
