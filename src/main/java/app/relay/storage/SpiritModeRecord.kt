/*
 * An immutable per-contact value whose defaults give an OFF, MUTUAL, protocol 1 record with no
 * request and both epochs at zero; since every field is val, changes need copy.
 */
package app.relay.storage

/**
 * Spirit mode state of one contact: the latest toggle request and both
 * sides' epochs.
 */
data class SpiritModeRecord(
    val contactId: String,
    val state: SpiritModeState = SpiritModeState.OFF,
    val scope: SpiritScope = SpiritScope.MUTUAL,
    val protocol: Int = 1,
    val requestId: String? = null,
    /** True when the local user initiated the most recent request. */
    val requestMine: Boolean = false,
    /** True when the most recent request asked to turn ON. */
    val requestOn: Boolean = true,
    val requestedAt: Long = 0L,
    val declinedAt: Long? = null,
    val activatedDay: Long? = null,
    val myEpoch: Int = 0,
    val theirEpoch: Int = 0,
    val updatedAt: Long = 0L,
) {
    /**
     * Shows only contact and state; request fields, epochs and timestamps are left out.
     */
    override fun toString() =
        "SpiritModeRecord($contactId, $state)"
}
