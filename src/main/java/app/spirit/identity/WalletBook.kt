package app.spirit.identity

/** The wallet's book of held tickets and ops. */
class WalletBook {
    /** One held ticket: its [token] and [keyId], with the class, period and value it is filed under. */
    data class Held(
        val token: String,
        val keyId: String,
        val cls: String,
        val period: String,
        val value: Int,
        val addedAt: Long,
    ) {
        // The token and key id stay out of the string form.
        override fun toString() =
            "Held(redacted, $cls, $period, $value)"
    }

    /** One wallet operation: its [kind], lifecycle [state] and [amount], with the [secret] it carries. */
    data class Op(
        val id: String,
        val kind: String,
        val state: String,
        val amount: Long,
        val secret: String,
        val extra: String?,
        val createdAt: Long,
        val updatedAt: Long,
    ) {
        // The secret and extra stay out of the string form.
        override fun toString() =
            "Op($id, $kind, $state, $amount, redacted)"
    }
}
