/*
 * A shop's published chat bundle, as a buyer reads it after checking the shop's signature: the
 * chat account's keys (a fallback prekey signed by that account) and the two inboxes buyers write
 * to, one for orders and one for enquiries.
 */
package app.spirit.identity

data class ShopChatBundle(
    val shopId: String,
    /** The chat account's ed25519 key; sessions are started against it. */
    val signingKey: String,
    /** The chat account's curve25519 key. */
    val identityKey: String,
    val fallbackKey: String,
    val fallbackSignature: String,
    val orderInbox: ChatAddress,
    val enquiryInbox: ChatAddress,
    /** When the shop signed the bundle (ms). */
    val at: Long,
) {
    /** The fields the shop signs, as JSON text. */
    fun encode(): String = Json.stringify(
        mapOf(
            "v" to 1L, "shopId" to shopId, "signingKey" to signingKey, "identityKey" to identityKey,
            "fallbackKey" to fallbackKey, "fallbackSignature" to fallbackSignature,
            "orderInbox" to orderInbox.wire(), "enquiryInbox" to enquiryInbox.wire(), "at" to at,
        ),
    )

    override fun toString() = "ShopChatBundle($shopId)"

    companion object {
        /** Reads [encode]'s text; anything malformed throws. */
        @Suppress("UNCHECKED_CAST")
        fun parse(text: String): ShopChatBundle {
            val o = Json.parse(text) as Map<String, Any?>
            fun address(key: String): ChatAddress {
                val a = o[key] as Map<String, Any?>
                return ChatAddress(a["mailboxId"] as String, a["writeToken"] as String)
            }
            require(o["v"] == 1L) { "unknown bundle version" }
            return ShopChatBundle(
                o["shopId"] as String, o["signingKey"] as String, o["identityKey"] as String,
                o["fallbackKey"] as String, o["fallbackSignature"] as String,
                address("orderInbox"), address("enquiryInbox"), (o["at"] as Number).toLong(),
            )
        }
    }
}
