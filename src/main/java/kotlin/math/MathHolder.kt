/*
 * The app's static R8 merged into the stdlib facade name kotlin.math.MathKt: events, the
 * process-wide call coordinator wrapped in a PinGuard (kind 24), which AppGraph sets once and the
 * Telecom connection reads for answer, reject and disconnect. The holder compiles to
 * kotlin.math.MathHolder so stdlib's own MathKt stays on the class path; the alias keeps the name
 * Kotlin callers write.
 */
package kotlin.math

import app.relay.storage.PinGuard

object MathHolder {
    @Volatile
    @JvmField
    var events: PinGuard? = null
}

typealias MathKt = MathHolder
