/*
 * Immutable snapshot of one call: its phase, the peer's id, name and photo, direction, connect
 * time, mute state, audio route and end reason. Equality, hashing and the string form are written
 * by hand rather than generated.
 */
package app.spirit.messenger.calls

data class CallView(
    val phase: CallPhase,
    val contactId: String,
    val username: String,
    val photo: ByteArray?,
    val outgoing: Boolean,
    val connectedAt: Long?,
    val muted: Boolean,
    val route: AudioRoute,
    val end: CallEnd?,
) {
    /**
     * Compares every property; the same reference is equal at once, and any object that is not a
     * CallView is unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CallView) return false
        return phase == other.phase &&
            contactId == other.contactId &&
            username == other.username &&
            photo.contentEquals(other.photo) &&
            outgoing == other.outgoing &&
            connectedAt == other.connectedAt &&
            muted == other.muted &&
            route == other.route &&
            end == other.end
    }

    /**
     * Folds each property into the hash with the usual multiplier of 31. A null photo, connectedAt
     * or end adds 0, and the photo is hashed by its contents.
     */
    override fun hashCode(): Int {
        var result = phase.hashCode()
        result = 31 * result + contactId.hashCode()
        result = 31 * result + username.hashCode()
        result = 31 * result + (photo?.contentHashCode() ?: 0)
        result = 31 * result + outgoing.hashCode()
        result = 31 * result + (connectedAt?.hashCode() ?: 0)
        result = 31 * result + muted.hashCode()
        result = 31 * result + route.hashCode()
        result = 31 * result + (end?.hashCode() ?: 0)
        return result
    }

    /**
     * Shows only the phase and the end, so the contact id, username and photo stay out of the
     * string form.
     */
    override fun toString(): String = "CallView($phase, $end)"
}
