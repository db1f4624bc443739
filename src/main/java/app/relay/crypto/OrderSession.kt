/*
 * Wraps a native CryptoSession that can only be built through the companion factories, since the
 * constructor is private. fromBackup splits a blob into a 32-byte key and an ASCII snapshot, then
 * passes both to restore. restore rebuilds the native session and converts each native
 * CryptoException subtype into a CryptoFailure with the matching reason.
 *
 * Built from the relay's base address instead, the same class is the relay mailbox client: create
 * and delete mailboxes, submit envelopes, fetch and acknowledge them, cancel rings, wake routes,
 * peek tokens and the pending check. Each call is one HTTP request carrying the capability in
 * x-mailbox-token; a reply outside 2xx throws RelayException. Built from a view's content capture
 * session, it keeps that session with its view.
 */
package app.relay.crypto

import android.view.View
import android.view.contentcapture.ContentCaptureSession
import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.CryptoSession
import app.relay.network.CreatedMailbox
import app.relay.network.InboundMailbox
import app.relay.network.Json
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.PeekCapability
import app.relay.network.PendingState
import app.relay.network.ReadCapability
import app.relay.network.RelayException
import app.relay.network.SubmitResult
import app.relay.network.TransportResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlin.text.Charsets

class OrderSession private constructor(val session: CryptoSession?) {
    val lock = Any()
    private var relay: ReadCapability? = null
    /** The relay address the mailboxes live at; the live sockets connect there. */
    val relayUrl: String? get() = relay?.token

    /** The relay mailbox client over [relay], the relay's base address. */
    constructor(relay: ReadCapability) : this(null) {
        this.relay = relay
    }

    /** A view's content capture session, kept with the view (the screen's content capture wrapper). */
    var contentCaptureSession: ContentCaptureSession? = null
        private set
    var view: View? = null
        private set

    constructor(contentCaptureSession: ContentCaptureSession, view: View) : this(null) {
        this.contentCaptureSession = contentCaptureSession
        this.view = view
    }

    /** The session's state pickled under a copy of [key]. */
    @Throws(CryptoFailure::class)
    fun export(key: ByteArray): String = try {
        session!!.exportState(key.copyOf())
    } catch (e: CryptoException) {
        throw CryptoFailure(CryptoFailure.Reason.valueOf(e.javaClass.simpleName))
    }

    /** A new mailbox: its id with read and admin capabilities, and the write capability to hand to a contact. */
    suspend fun createMailbox(): CreatedMailbox {
        val reply = call("POST", "/v1/mailboxes", null, "{}").body
        val id = MailboxId(Json.string(reply, "id"))
        return CreatedMailbox(
            InboundMailbox(id, ReadCapability(Json.string(reply, "read"), 0), ReadCapability(Json.string(reply, "admin"), 4)),
            ReadCapability(Json.string(reply, "write"), 6),
        )
    }

    /** Deletes the mailbox and what it holds; one already gone counts as deleted. */
    suspend fun destroy(mailbox: InboundMailbox) {
        call("DELETE", "/v1/mailboxes/${mailbox.id.value}", mailbox.admin.token, null, 404)
    }

    /**
     * Submits [envelope]; [quiet] asks for no wake-up push, [ring] marks a call that rings until
     * unrung or fetched. The same envelope id twice gives AlreadyAccepted.
     */
    suspend fun send(mailbox: OutboundMailbox, envelope: EncryptedEnvelope, quiet: Boolean, ring: Boolean): SubmitResult {
        Json.safe(envelope.id)
        Json.safe(envelope.body)
        val body = "{\"id\":\"${envelope.id}\",\"body\":\"${envelope.body}\",\"quiet\":$quiet,\"ring\":$ring}"
        val response = call("POST", "/v1/mailboxes/${mailbox.id.value}/envelopes", mailbox.write.token, body)
        return if (response.status == 201) SubmitResult.Accepted(Json.long_(response.body, "expiresAt"))
        else SubmitResult.AlreadyAccepted.INSTANCE
    }

    /** The envelopes waiting in the mailbox, oldest first. */
    suspend fun pull(mailbox: InboundMailbox): List<ReceivedEnvelope> {
        val reply = call("GET", "/v1/mailboxes/${mailbox.id.value}/envelopes", mailbox.read.token, null).body
        val list = reply.substringAfter("\"envelopes\":[", "")
        return ENVELOPE.findAll(list).map { ReceivedEnvelope.fromWire(Json.string(it.value, "id"), Json.string(it.value, "body")) }.toList()
    }

    /** Removes the fetched envelopes [ids] from the mailbox. */
    suspend fun ack(mailbox: InboundMailbox, ids: List<String>) {
        call("POST", "/v1/mailboxes/${mailbox.id.value}/ack", mailbox.read.token, idList(ids))
    }

    /** Stops the ring of sent call envelopes [envelopeIds]. */
    suspend fun unring(mailbox: OutboundMailbox, envelopeIds: List<String>) {
        call("POST", "/v1/mailboxes/${mailbox.id.value}/unring", mailbox.write.token, idList(envelopeIds))
    }

    /** Attaches a wake-up service route to the mailbox, so new envelopes wake the phone. */
    suspend fun setWakeRoute(mailbox: InboundMailbox, routeId: String) {
        Json.safe(routeId)
        call("PUT", "/v1/mailboxes/${mailbox.id.value}/wake-route", mailbox.admin.token, "{\"routeId\":\"$routeId\"}")
    }

    suspend fun clearWakeRoute(mailbox: InboundMailbox) {
        call("DELETE", "/v1/mailboxes/${mailbox.id.value}/wake-route", mailbox.admin.token, null, 404)
    }

    /** A token that only tells whether something is pending, for a locked phone. */
    suspend fun issuePeekToken(mailbox: InboundMailbox): PeekCapability =
        PeekCapability(Json.string(call("POST", "/v1/mailboxes/${mailbox.id.value}/peek-token", mailbox.admin.token, "{}").body, "token"))

    suspend fun revokePeekToken(mailbox: InboundMailbox) {
        call("DELETE", "/v1/mailboxes/${mailbox.id.value}/peek-token", mailbox.admin.token, null, 404)
    }

    /** Whether envelopes are pending, whether one rings, and a marker that changes with them. */
    suspend fun peek(mailbox: MailboxId, token: PeekCapability): PendingState {
        val reply = call("GET", "/v1/mailboxes/${mailbox.value}/peek", token.token, null).body
        return PendingState(reply.contains("\"pending\":true"), reply.contains("\"ring\":true"), Json.string(reply, "marker"))
    }

    private suspend fun call(method: String, path: String, token: String?, body: String?, vararg alsoFine: Int): TransportResponse =
        withContext(Dispatchers.IO) {
            val response = checkNotNull(relay) { "not a relay client" }.request(method, path, token, body)
            if (response.status !in 200..299 && response.status !in alsoFine) throw RelayException(response.status, response.body)
            response
        }
    companion object {
        // Restores a session from its snapshot and key; every crypto error is
        // reported as a CryptoFailure carrying the matching reason.
        @Throws(CryptoFailure::class)
        fun restore(snapshot: String, key: ByteArray): OrderSession = try {
            // A copy of the key goes to the native layer, so the caller's array is never passed to
            // it directly.
            OrderSession(CryptoSession.restore(snapshot, key.copyOf()))
        } catch (e: CryptoException) {
            throw CryptoFailure(
                when (e) {
                    is CryptoException.InvalidInput -> CryptoFailure.Reason.InvalidInput
                    is CryptoException.MessageTooLarge -> CryptoFailure.Reason.MessageTooLarge
                    is CryptoException.BadSignature -> CryptoFailure.Reason.BadSignature
                    is CryptoException.IdentityMismatch -> CryptoFailure.Reason.IdentityMismatch
                    is CryptoException.SessionSetupFailed -> CryptoFailure.Reason.SessionSetupFailed
                    is CryptoException.EncryptionFailed -> CryptoFailure.Reason.EncryptionFailed
                    is CryptoException.DecryptionFailed -> CryptoFailure.Reason.DecryptionFailed
                    is CryptoException.EnvelopeMismatch -> CryptoFailure.Reason.EnvelopeMismatch
                    is CryptoException.StateUnreadable -> CryptoFailure.Reason.StateUnreadable
                },
            )
        }

        // Restore from a combined backup blob: 32-byte key followed by
        // the ASCII snapshot. Zeroizes the extracted key on every path.
        @Throws(CryptoFailure::class)
        fun fromBackup(bs: ByteArray): OrderSession {
            // At least one snapshot byte is required, so a blob of 32 bytes or fewer throws
            // IllegalArgumentException rather than CryptoFailure.
            require(bs.size > 32) { "state missing" }
            val key = bs.copyOfRange(0, 32)
            return try {
                // For example, a 40-byte blob yields an 8-character snapshot decoded from bytes 32
                // through 39.
                val snapshot = String(
                    bs, 32, bs.size - 32, Charsets.US_ASCII,
                )
                restore(snapshot, key)
            } finally {
                java.util.Arrays.fill(key, 0)
            }
        }

        private val ENVELOPE = Regex("\\{[^{}]*\\}")

        private fun idList(ids: List<String>): String {
            ids.forEach { Json.safe(it) }
            return ids.joinToString(",", "{\"ids\":[", "]}") { "\"$it\"" }
        }
    }
}
