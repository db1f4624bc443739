/*
 * Keeps publish's timestamps, PinGuard, signing key, list, current own entry and four strings
 * while publish is suspended. On resume, it saves the result, sets label's sign bit and calls
 * publish with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class PublishContinuation(
    val outer: PhoneGallery,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var long0: Long = 0L
    var long1: Long = 0L
    var guardState0: app.relay.storage.PinGuard? = null
    var keyState1: PhoneGallery.Key? = null
    var listState2: List<*>? = null
    var entryState3: app.spirit.identity.GalleryOwnEntry? = null
    var state5: Any? = null
    var stringState6: String? = null
    var stringState7: String? = null
    var stringState8: String? = null
    var stringState9: String? = null
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.publish(this)
    }
}
