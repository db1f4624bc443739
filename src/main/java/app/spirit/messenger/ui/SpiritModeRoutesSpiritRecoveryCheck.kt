/*
 * Behaves like SpiritModeRoutesSpiritRecoveryNeeded: a singleton no-argument function that returns
 * UnsignedKt.spiritRecoveryNeeded() fresh on each call.
 */
package app.spirit.messenger.ui

import kotlin.UnsignedKt
import kotlin.jvm.internal.FunctionReferenceImpl

object SpiritModeRoutesSpiritRecoveryCheck : FunctionReferenceImpl(0, UnsignedKt::class.java, "spiritRecoveryNeeded", "spiritRecoveryNeeded()Z", 1),
    Function0<Boolean> {
    override fun invoke(): Boolean = UnsignedKt.spiritRecoveryNeeded()
}
