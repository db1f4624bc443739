/*
 * Sealed set of call actions held as plain data, so a when over CallEffect must handle every case.
 */
package app.spirit.messenger.calls

import app.spirit.identity.ContactMessage

internal sealed class CallEffect {
    data class Prepare(val offer: String?) : CallEffect()
    data class Microphone(val sending: Boolean) : CallEffect()
    data class Send(val contactId: String, val message: ContactMessage.Call, val ring: Boolean) : CallEffect()
    data class Unring(val contactId: String, val envelopeIds: List<String>) : CallEffect()
    data class Ringback(val on: Boolean) : CallEffect()
    data class Ringing(val contactId: String, val on: Boolean) : CallEffect()
    data class Note(val contactId: String, val note: CallNote, val durationMs: Long?) : CallEffect()
    /**
     * Release carries no data, so it is a single data object.
     */
    data object Release : CallEffect()
    data class RestartIce(val remoteOffer: String?) : CallEffect()
    data class ApplyAnswer(val sdp: String) : CallEffect()
}
