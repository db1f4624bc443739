/*
 * Wraps System.currentTimeMillis as a no-argument function value, so each invoke returns the
 * current wall-clock time in milliseconds.
 */
package app.spirit.messenger.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Function reference to [System.currentTimeMillis]. */
object ProfileViewModelClock : FunctionReferenceImpl(
    0,
    java.lang.System::class.java,
    "currentTimeMillis",
    "currentTimeMillis()J",
    0,
), Function0<Any?> {
    override fun invoke(): Any = java.lang.System.currentTimeMillis()
}
