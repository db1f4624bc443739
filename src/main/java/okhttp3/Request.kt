/*
 * Two roles under OkHttp's Request name (the optimizer merged the app's contact exchange into it):
 * - Request(url, headers): a request to a URL with its headers, as the live sockets open them
 *   (Request.Builder().url(...).header(...).build()).
 * - Request(username, engine, relay, directory, newId): the contact exchange of the account named
 *   username. It sends contact requests to a directory entry's intro mailbox, opens and verifies
 *   incoming requests against the directory, decrypts a contact's messages, renews sessions with a
 *   contact's fallback key and sends our own fallback key. A pending, not yet verified request is
 *   an okhttp3.Dispatcher (see there).
 */
package okhttp3

import app.relay.crypto.ContactKeys
import app.relay.crypto.OrderSession
import app.relay.crypto.PlainMessage
import app.relay.crypto.PreKeyBundle
import app.relay.crypto.ReceivedEnvelope
import app.relay.crypto.SessionHandle
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.ReadCapability
import app.spirit.identity.Contact
import app.spirit.identity.ContactMessage
import app.spirit.identity.ContactRejectedException
import app.spirit.identity.DirectoryEntry
import app.spirit.identity.IdentityClient
import app.spirit.identity.IdentityException
import app.spirit.identity.IdentityProtocolException
import app.spirit.identity.IncomingRequest
import app.spirit.identity.IntroMailbox
import app.spirit.identity.InvalidUsernameException
import app.spirit.identity.Invite
import app.spirit.identity.Usernames
import app.spirit.identity.VerificationDeferredException
import app.spirit.messenger.data.QuietMessages

class Request {
    @JvmField val url: String?
    @JvmField val headers: Map<String, String>?

    private val username: String?
    private val engine: VodozemacEncryptionEngine?
    private val relay: OrderSession?
    private val directory: IdentityClient?
    private val newId: (() -> String)?

    internal constructor(url: String, headers: Map<String, String>) {
        this.url = url
        this.headers = headers
        username = null; engine = null; relay = null; directory = null; newId = null
    }

    /** The contact exchange of the account [username]. */
    constructor(
        username: String,
        engine: VodozemacEncryptionEngine,
        relay: OrderSession,
        directory: IdentityClient,
        newId: () -> String,
    ) {
        url = null; headers = null
        this.username = username
        this.engine = engine
        this.relay = relay
        this.directory = directory
        this.newId = newId
    }

    private val engine_ get() = checkNotNull(engine) { "not a contact exchange" }
    private val relay_ get() = checkNotNull(relay) { "not a contact exchange" }

    /**
     * Sends a contact request to [entry]: a new mailbox for the contact's replies, a session from
     * the entry's prekey bundle, and the request (our name, that mailbox's write capability and
     * [invite]'s code) through the entry's intro mailbox. The contact's outbound mailbox stays
     * unknown until its accept arrives.
     */
    suspend fun requestContact(entry: DirectoryEntry, invite: Invite?): Contact {
        val localId = checkNotNull(newId)()
        val created = relay_.createMailbox()
        try {
            val session = engine_.establishOutboundSession(ContactKeys(localId, entry.ed25519, entry.curve25519), entry.bundle)
            val reply = IntroMailbox(created.inbound.id.value, created.writeForContact.token)
            send(session, entry.introMailbox, ContactMessage.Request(checkNotNull(username), reply, invite?.code))
            return Contact(localId, entry.username, entry.ed25519, entry.curve25519, session, created.inbound, null)
        } catch (e: Exception) {
            // The reply mailbox is of no use without a sent request.
            runCatching { relay_.destroy(created.inbound) }
            throw e
        }
    }

    /**
     * Opens an intro envelope: accepts the session it sets up from the sender's claimed key, reads
     * the contact request it carries and verifies it. Throws CryptoFailure for an envelope that
     * sets up no session, IdentityProtocolException when it carries no contact request, and what
     * [verify] throws.
     */
    suspend fun openRequest(envelope: ReceivedEnvelope): IncomingRequest {
        val localId = checkNotNull(newId)()
        val claimed = envelope.native_.claimedSenderCurve25519()
        val setup = engine_.receiveSessionSetup(ContactKeys(localId, "", claimed), envelope)
        val message = read(setup.firstMessage)
        if (message !is ContactMessage.Request) throw IdentityProtocolException("not a contact request")
        return verify(Dispatcher(localId, claimed, message, setup.session))
    }

    /**
     * Checks a request against the directory: the claimed name (looked up with the request's
     * directory invite) must hold the key the session came from. An unknown name or other keys
     * reject it; a lookup that fails otherwise defers it.
     */
    suspend fun verify(pending: Dispatcher): IncomingRequest {
        val message = pending.inner as ContactMessage.Request
        val claimed = try {
            Usernames.normalise(message.from)
        } catch (e: InvalidUsernameException) {
            throw ContactRejectedException(message.from, ContactRejectedException.Reason.UnknownUsername)
        }
        val entry = try {
            checkNotNull(directory).lookup(claimed, message.directoryInvite ?: "")
        } catch (e: IdentityException) {
            if (e.isNotFound) throw ContactRejectedException(claimed, ContactRejectedException.Reason.UnknownUsername)
            throw VerificationDeferredException(pending, e)
        } catch (e: Exception) {
            throw VerificationDeferredException(pending, e)
        }
        if (entry.curve25519 != pending.replyMailboxPublicKey) {
            throw ContactRejectedException(claimed, ContactRejectedException.Reason.IdentityMismatch)
        }
        val reply = message.replyMailbox
        return IncomingRequest(
            pending.transportSenderDeviceId, entry.username, entry.ed25519, entry.curve25519,
            checkNotNull(pending.session),
            OutboundMailbox(MailboxId(reply.id as String), ReadCapability(reply.write as String, 6)),
        )
    }

    /**
     * Decrypts [received] with [contact]'s session. An accept names the contact's mailbox, which
     * becomes [contact]'s outbound mailbox.
     */
    fun receive(contact: Contact, received: ReceivedEnvelope): ContactMessage {
        val message = read(engine_.decrypt(contact.session, received))
        if (message is ContactMessage.Accept) {
            val reply = message.replyMailbox
            contact.outbound = OutboundMailbox(MailboxId(reply.id as String), ReadCapability(reply.write as String, 6))
        }
        return message
    }

    /**
     * Takes the new session a contact set up from another phone: [envelope] must come from the
     * contact's known Curve25519 key. Returns the message it carried.
     */
    fun acceptRenewal(contactId: String, username: String, ed25519: String, curve25519: String, envelope: ReceivedEnvelope): ContactMessage {
        val setup = engine_.receiveSessionSetup(ContactKeys(contactId, ed25519, curve25519), envelope)
        return read(setup.firstMessage)
    }

    /**
     * Sets up a new session with a contact whose session is lost, from the fallback key the contact
     * shared, and tells the contact through [mailbox].
     */
    suspend fun renew(
        contactId: String,
        ed25519: String,
        curve25519: String,
        mailbox: OutboundMailbox,
        fallbackKey: String,
        fallbackSignature: String,
    ) {
        val bundle = PreKeyBundle(ed25519, curve25519, fallbackKey, true, fallbackSignature)
        val session = engine_.establishOutboundSession(ContactKeys(contactId, ed25519, curve25519), bundle)
        send(session, mailbox, ContactMessage.Renew(username))
    }

    /** Sends our fallback key and its signature to [contact], so it can renew a lost session. */
    suspend fun sendKeys(contact: Contact, fallbackKey: String, fallbackSignature: String) {
        val outbound = contact.outbound ?: throw IllegalStateException("contact has not accepted")
        send(contact.session, outbound, ContactMessage.Keys(fallbackKey, fallbackSignature))
    }

    private suspend fun send(session: SessionHandle, mailbox: OutboundMailbox, message: ContactMessage) {
        val plain = PlainMessage(message.encode().toByteArray(Charsets.UTF_8))
        val envelope = try {
            engine_.encrypt(session, plain)
        } finally {
            plain.wipe()
        }
        relay_.send(mailbox, envelope, QuietMessages.isQuiet(message), false)
    }

    private fun read(plain: PlainMessage): ContactMessage = try {
        ContactMessage.decode(String(plain.data, Charsets.UTF_8))
    } catch (e: IllegalArgumentException) {
        throw IdentityProtocolException("malformed contact message")
    } finally {
        plain.wipe()
    }

    class Builder {
        private var url: String? = null
        private val headers = LinkedHashMap<String, String>()

        fun url(url: String) = apply { this.url = url }

        /** Sets [name] to [value], replacing an earlier value. */
        fun header(name: String, value: String) = apply { headers[name] = value }

        fun build(): Request = Request(checkNotNull(url) { "url == null" }, LinkedHashMap(headers))
    }
}
