/*
 * Carries resume state for PhoneGallery.refreshShop, which keeps no locals beyond label and
 * result. On resume, it flags label's sign bit and calls refreshShop with itself.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import kotlin.coroutines.jvm.internal.ContinuationImpl

class RefreshShopContinuation(
    val outer: PhoneGallery,
    completion: ContinuationImpl,
) : kotlin.coroutines.jvm.internal.ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        this.label = this.label or Int.MIN_VALUE
        this.result = `$result`
        return outer.refreshShop(this)
    }
}
