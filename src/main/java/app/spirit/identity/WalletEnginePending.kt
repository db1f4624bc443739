/*
 * Holds one pending reserve and, through wire, flattens it into a string-keyed map that includes
 * the blinder state.
 */
package app.spirit.identity

import app.relay.crypto.TicketBlinder
import app.relay.storage.PinGuard

/** A pending reserve: the key, class, period and value it was blinded for, and the blinder holding its state. */
class WalletEnginePending(
    val keyId: String,
    val cls: String,
    val period: String,
    val value: Int,
    val blinder: PinGuard,
) {
    /**
     * value is widened to Long, and blinder.file must be a TicketBlinder or the cast throws.
     */
    fun wire(): Map<String, Any> = mapOf(
        "keyId" to keyId, "cls" to cls, "period" to period, "value" to value.toLong(),
        "state" to WalletEngine.b64((blinder.file as TicketBlinder).exportState()),
    )
}
