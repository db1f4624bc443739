/*
 * Holds one account's name, discovery flag, intro mailbox capabilities and optional own fallback
 * key; toString prints only the username and discoverable flag.
 */
package app.relay.storage

data class AccountRecord(
    val username: String,
    val discoverable: Boolean,
    val introMailboxId: String,
    val introRead: String,
    val introAdmin: String,
    /** Our own fallback prekey and its signature. */
    val ownFallbackKey: String? = null,
    val ownFallbackSignature: String? = null,
) {
    override fun toString() =
        "AccountRecord(@$username, discoverable=$discoverable, capabilities redacted)"
}
