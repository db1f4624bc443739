/*
 * Models order-chat messages as a sealed set, so a when over them covers every kind; Open, Hello
 * and Enquiry carry a reply address, while Update carries nothing.
 */
package app.spirit.identity

/** One order-chat message. */
sealed class OrderChatMessage {

    /** Opens an order chat for [orderId], with the address to reply on. */
    data class Open(val orderId: String, val reply: ChatAddress) : OrderChatMessage()

    /** Announces the sender's reply address. */
    data class Hello(val reply: ChatAddress) : OrderChatMessage()

    /** A question about a listing, with no order behind it. */
    data class Enquiry(val listingId: String, val reply: ChatAddress, val text: String) : OrderChatMessage()

    /** A plain text message. */
    data class Text(val id: String, val text: String) : OrderChatMessage()

    /** Signals that the order has changed. */
    object Update : OrderChatMessage()

    companion object {
        /** Accepted shapes of order ids, listing ids and other ids. */
        val ORDER = Regex("^ord_[A-Za-z0-9_-]{22}$")
        /**
         * Matches lst_ followed by exactly 16 id characters, so 20 characters in all.
         */
        val LISTING = Regex("^lst_[A-Za-z0-9_-]{16}$")
        /**
         * Both anchors make the whole string match: 8 to 64 characters, with no prefix.
         */
        val ID = Regex("^[A-Za-z0-9_-]{8,64}$")
    }
}
