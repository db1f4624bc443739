/*
 * Behaves like SpiritModeRoutesSpiritRecoveryNeeded: a singleton no-argument function that returns
 * UnsignedKt.spiritRecoveryNeeded() fresh on each call.
 */
package app.spirit.messenger.ui

import kotlin.jvm.internal.FunctionReferenceImpl

object SpiritModeRoutesSpiritRecoveryCheck : FunctionReferenceImpl(0, Class.forName("kotlin.UnsignedKt"), "spiritRecoveryNeeded", "spiritRecoveryNeeded()Z", 1),
    Function0<Any?> {
    override fun invoke(): Any? = spiritRecoveryNeeded()
}
