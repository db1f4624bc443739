/*
 * Everything that moves a call along: the user's actions, the engine's results and media events,
 * the peer's call messages and the clock. CallCoordinator.run feeds each one to its machine.
 */
package app.spirit.messenger.calls

import app.spirit.identity.ContactMessage

sealed class CallInput {
    data class Start(val callId: String, val contactId: String, val at: Long) : CallInput()
    data class Accept(val at: Long) : CallInput()
    data object Decline : CallInput()
    data class Hangup(val at: Long) : CallInput()
    data class Mute(val muted: Boolean) : CallInput()
    data class OfferReady(val at: Long, val sdp: String, val wallAt: Long) : CallInput()
    data class AnswerReady(val at: Long, val sdp: String) : CallInput()
    data class RestartReady(val sdp: String) : CallInput()
    data class Remote(val contactId: String, val message: ContactMessage.Call, val at: Long, val wallAt: Long) : CallInput()
    data class MediaConnected(val at: Long) : CallInput()
    data class MediaDisconnected(val at: Long) : CallInput()
    data object MediaFailed : CallInput()
    data class Problem(val end: CallEnd, val at: Long) : CallInput()
    data class Tick(val at: Long) : CallInput()
}
