/*
 * Immutable per-contact privacy-mode status: the current state, one pending on/off request with
 * its direction, and separate history requests from each side, each with id, cutoff and time.
 */
package app.relay.storage

data class PrivacyModeRecord(
    val contactId: String,
    val state: PrivacyState = PrivacyState.OFF,
    val requestId: String? = null,
    val requestMine: Boolean = false,
    val requestOn: Boolean = true,
    val requestedAt: Long = 0,
    val declinedAt: Long? = null,
    val historyRequestId: String? = null,
    val historyBefore: Long? = null,
    val historyRequestedAt: Long? = null,
    val theirHistoryRequestId: String? = null,
    val theirHistoryBefore: Long? = null,
    val theirHistoryRequestedAt: Long? = null,
    val updatedAt: Long = 0,
    val periodId: String? = null,
) {
    /**
     * Prints only contactId and state, so request ids and timestamps stay out of logs.
     */
    override fun toString(): String = "PrivacyModeRecord($contactId, $state)"
}
