/*
 * Wraps System.currentTimeMillis as a no-argument function, reading the clock afresh on every
 * invoke.
 */
package app.spirit.messenger.data

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

object PhoneGalleryCurrentTime : Function0<Long> {
    override operator fun invoke(): Long = System.currentTimeMillis()
}
