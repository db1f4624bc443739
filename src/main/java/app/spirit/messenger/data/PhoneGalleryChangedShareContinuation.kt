/*
 * Carries the resume result and label for PhoneGallery.changedShare and always re-enters it with
 * false as the flag argument.
 */
package app.spirit.messenger.data

import java.security.NoSuchAlgorithmException

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of PhoneGallery.changedShare
class PhoneGalleryChangedShareContinuation(val `this$0`: PhoneGallery, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var result: Any? = null
    var label: Int = 0
    /**
     * Declaring the exception lets Java callers of the resume path catch it.
     */
    @Throws(NoSuchAlgorithmException::class)
    override
    fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.changedShare(false, this)
    }
}
