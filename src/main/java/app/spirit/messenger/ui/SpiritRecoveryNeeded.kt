/*
 * Wraps spiritRecoveryNeeded as a zero-argument function reference, so callers can pass the check
 * itself and evaluate it later. Each invoke calls it afresh.
 */
package app.spirit.messenger.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Reference to [spiritRecoveryNeeded]. */
object SpiritRecoveryNeeded : FunctionReferenceImpl(
    /* arity = */ 0,
    /* owner = */
    Class.forName("kotlin.UnsignedKt"),
    /* name = */ "spiritRecoveryNeeded",
    /* signature = */ "spiritRecoveryNeeded()Z",
    /* flags = */ 1
),
    Function0<Any?>
{

    override fun invoke(): Any? {
        return spiritRecoveryNeeded()
    }
}
