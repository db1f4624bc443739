/*
 * Encrypts one call event for a contact and stores it as an ENCRYPTED control entry in the outbox.
 * That entry has an empty conversationId and keeps the plaintext. The envelope is then kept in
 * inFlight and submitted.
 */
package app.spirit.messenger.data

import app.relay.storage.OutboxEntry
import app.relay.storage.OutgoingState
import app.spirit.identity.ContactMessage

/**
 * Send one [ContactMessage.Call] event to [contactId]. The encrypted envelope is queued as a control
 * entry, then submitted; returns the envelope id.
 */
internal suspend fun Messenger.sendCallEvent(contactId: String, message: ContactMessage.Call, ring: Boolean): String {
    val peer = sendableContact(contactId)
    val plaintext = message.encode()
    val envelope = encryptPayload(peer, plaintext)
    store.enqueueControl(
        OutboxEntry(
            envelopeId = envelope.id, messageId = "", contactId = peer.contactId,
            body = envelope.body, state = OutgoingState.ENCRYPTED,
            createdAt = clock(), payload = plaintext,
        ),
    )
    // The envelope is registered under its id before submit is called.
    inFlight[envelope.id] = envelope
    // The quiet flag is true only when not ringing and QuietMessages treats the message as quiet,
    // so ring=true always sends a non-quiet event.
    submit(peer.contactId, envelope, !ring && QuietMessages.isQuiet(message), ring)
    return envelope.id
}
