/*
 * Singleton no-argument Boolean function that returns UnsignedKt.spiritRecoveryNeeded() on each
 * call, without caching the answer.
 */
package app.spirit.messenger.ui

import kotlin.UnsignedKt
import kotlin.jvm.internal.FunctionReferenceImpl

object SpiritModeRoutesSpiritRecoveryNeeded : FunctionReferenceImpl(0, UnsignedKt::class.java, "spiritRecoveryNeeded", "spiritRecoveryNeeded()Z", 1),
    Function0<Boolean> {
    override fun invoke(): Boolean = UnsignedKt.spiritRecoveryNeeded()
}
