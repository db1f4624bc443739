/*
 * One ringing call envelope sent to a contact, kept so its ring can be cancelled later.
 */
package app.spirit.messenger.calls

data class CallEnvelope(val contactId: String, val envelopeId: String)
