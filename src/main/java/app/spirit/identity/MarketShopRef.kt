package app.spirit.identity

/**
 * The shop behind a listing: its id, public handle and name, plus the chat
 * key a buyer writes the shop on. [chatKey] is optional; without it the
 * shop cannot be written to.
 */
data class MarketShopRef(val id: String, val handle: String, val name: String, val chatKey: String?)
