/*
 * Keeps the locals of PhoneGallery.beforeShare across suspension, including an iterator and its
 * current entries, so iteration can continue where it stopped.
 */
package app.spirit.messenger.data

import app.relay.storage.PinGuard
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryOwnEntry

import kotlin.coroutines.jvm.internal.ContinuationImpl

// Suspension state of PhoneGallery.beforeShare
class PhoneGalleryBeforeShareContinuation(val `this$0`: PhoneGallery, completion: ContinuationImpl) : ContinuationImpl(completion) {
    var `L$0`: PinGuard? = null
    var `L$1`: PhoneGalleryKey? = null
    var `L$2`: Iterator<*>? = null
    var `L$3`: GalleryOwnEntry? = null
    var `L$4`: ByteArray? = null
    var `L$5`: GalleryEntry? = null
    var `L$7`: String? = null
    var result: Any? = null
    var label: Int = 0
    override
    fun invokeSuspend(`$result`: Any?): Any? {
        this.result = `$result`
        // Setting the sign bit marks this object as a resumption, which lets beforeShare tell it
        // apart from a fresh call. For example, label 1 becomes -2147483647.
        this.label = this.label or Int.MIN_VALUE
        return `this$0`.beforeShare(this)
    }
}
