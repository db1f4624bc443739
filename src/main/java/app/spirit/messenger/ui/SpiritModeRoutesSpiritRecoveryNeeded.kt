/*
 * Singleton no-argument Boolean function that returns UnsignedKt.spiritRecoveryNeeded() on each
 * call, without caching the answer.
 */
package app.spirit.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

object SpiritModeRoutesSpiritRecoveryNeeded : FunctionReferenceImpl(0, Class.forName("kotlin.UnsignedKt"), "spiritRecoveryNeeded", "spiritRecoveryNeeded()Z", 1),
    Function0<Any?> {
    override fun invoke(): Any? = spiritRecoveryNeeded()
}
