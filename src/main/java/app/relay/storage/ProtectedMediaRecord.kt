/*
 * Per-message protected-media tracking: views, visible time, session, state, strikes and key
 * reference; defaults describe unviewed media in READY state with key version 1.
 */
package app.relay.storage

data class ProtectedMediaRecord(
    val messageId: String,
    val contactId: String,
    val outgoing: Boolean,
    val policy: String,
    val viewsUsed: Int = 0,
    val visibleMs: Long = 0,
    val sessionOpen: Boolean = false,
    val state: ProtectedMediaState = ProtectedMediaState.READY,
    val eventId: String? = null,
    val updatedAt: Long = 0,
    val strikes: Int = 0,
    val vaultKey: String? = null,
    val keyVersion: Int = 1,
    val statusSent: Boolean = false,
    val breachReason: String? = null,
)
