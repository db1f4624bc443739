/*
 * Keeps the entry, view record, v2 record, PinGuard and flag that protectedV2Session needs after
 * each suspension. On resume, it records the result, sets label's sign bit and calls
 * protectedV2Session with itself as the continuation.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class ProtectedV2SessionContinuation(
    val outer: com.google.zxing.Result,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var stringState1: String? = null
    var entryState2: app.spirit.identity.GalleryEntry? = null
    var viewRecordState3: app.relay.storage.GalleryViewRecord? = null
    var v2RecordState4: PhoneGallery.V2Record? = null
    var guardState5: app.relay.storage.PinGuard? = null
    var flagState0: Boolean = false
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.protectedV2Session(null, null, this)
    }
}
