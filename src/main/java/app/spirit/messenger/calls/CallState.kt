/*
 * Holds one call's state and cannot be changed. Every field has a default, so CallState() is an
 * idle call with no ids, offer or envelopes.
 */
package app.spirit.messenger.calls

data class CallState(val phase: CallPhase = CallPhase.Idle, val callId: String? = null, val contactId: String? = null, val
outgoing: Boolean = false, val since: Long = 0L, val connectedAt: Long? = null, val muted: Boolean = false, val
end: CallEnd? = null, val remoteOffer: String? = null, val inviteEnvelopes: List<CallEnvelope> = emptyList())
