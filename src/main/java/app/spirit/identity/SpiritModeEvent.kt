/*
 * The steps of the Spirit Mode handshake between two contacts, with their wire names: a request
 * to turn it on or off, its answers, the active notice and a reset.
 */
package app.spirit.identity

enum class SpiritModeEvent(@JvmField val wire: String) {
    REQUEST("request"),
    ACCEPT("accept"),
    REJECT("reject"),
    DECLINE("decline"),
    ACTIVE("active"),
    RESET("reset"),
    DISABLE_REQUEST("disable_request"),
    DISABLE_ACCEPT("disable_accept"),
    DISABLE_REJECT("disable_reject"),
    DISABLE_DECLINE("disable_decline"),
    CANCEL("cancel");

    companion object {
        fun ofWire(wire: String): SpiritModeEvent? = entries.firstOrNull { it.wire == wire }
    }
}
