/*
 * NotificationStore writes each PeekBox as one tab-separated row; kind defaults to 'm' and both
 * route fields default to null.
 */
package app.spirit.messenger.notify

/**
 * A watched box. Every field can contain authority, so [toString] is redacting:
 * an accidental exception dump must not spool mailbox or route secrets into
 * logcat. Equality still compares the whole authority set.
 */
data class PeekBox(
    val mailboxId: String,
    val peekToken: String,
    val marker: String,
    val routeId: String? = null,
    val routeSecret: String? = null,
    /** Box kind: 'm', 'o' or 'u'. */
    val kind: Char = 'm',
) {
    override fun toString(): String = "PeekBox(redacted)"
}
