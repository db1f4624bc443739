/*
 * Wraps SystemClock.elapsedRealtime as a no-argument function value returning milliseconds since
 * boot, sleep included.
 */
package app.spirit.messenger.ui

import android.os.SystemClock

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [SystemClock.elapsedRealtime]. */
object ProviderViewModelElapsed : FunctionReferenceImpl(
    0,
    SystemClock::class.java,
    "elapsedRealtime",
    "elapsedRealtime()J",
    0,
), Function0<Any?> {
    override fun invoke(): Any? = SystemClock.elapsedRealtime()
}
