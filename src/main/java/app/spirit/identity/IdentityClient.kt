/*
 * Wraps the identity server's HTTP API: registering an account with freshly rotated and published
 * prekeys, resolving directory entries, setting discoverability, invites, account deletion, the
 * intro mailbox, and getting blinded tickets signed by the server. Most calls go through signed,
 * which hashes the body, signs a canonical string of method, path, millisecond timestamp, random
 * nonce and that hash with the engine, and sends the timestamp, nonce and signature as headers.
 * expectOk then turns every non-2xx reply into an IdentityException. Registration and lookup first
 * fetch and solve a puzzle set through solveProof, bound to the normalised username. Ticket
 * requests send a blinded message with a key id and finalise the returned blind signature locally.
 */
package app.spirit.identity

import app.relay.crypto.CryptoFailure
import app.relay.crypto.PreKeyBundle
import app.relay.crypto.Puzzles
import app.relay.crypto.TicketBlinder
import app.relay.crypto.Tickets
import app.relay.crypto.VodozemacEncryptionEngine
import app.relay.crypto.native_.CryptoException
import app.relay.network.MailboxId
import app.relay.network.OutboundMailbox
import app.relay.network.ReadCapability
import kotlinx.atomicfu.AtomicFU
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * The relay's identity plane.
 *
 * Account requests are signed over a canonical request string. See [signed].
 */
class IdentityClient(
    val transport: ReadCapability,
    val engine: VodozemacEncryptionEngine,
    val registrationCode: String?,
) {
    /**
     * Read once per signed call, so every request carries the current time in milliseconds rather
     * than a time fixed at construction.
     */
    val clock: () -> Long = { System.currentTimeMillis() }
    /**
     * Called with the string to solve over, the puzzle count and the bit difficulty; solveProof
     * passes "challenge.username" and sends the returned nonces.
     */
    val solvePuzzles: (String, Int, Int) -> List<*> = Puzzles::solve
    /**
     * Supplies the 16 nonce bytes drawn fresh for each signed request.
     */
    val random = SecureRandom()

    /** What the server reports about the account's invite tickets. */
    data class InviteAllowance(val eligible: Boolean, val remaining: Int, val limit: Int)

    /**
     * Register `username`: rotate the fallback prekey, publish `prekeyCount` fresh one-time
     * prekeys and upload both with a solved proof. `onRegistered` receives the fallback bundle
     * once the server has accepted the account.
     */
    suspend fun register(
        username: String,
        introMailbox: IntroMailbox,
        prekeyCount: Int,
        onRegistered: (PreKeyBundle) -> Unit,
        ticket: String?,
    ): String {
        // The normalised form is used in the proof binding, the body and the return value, so
        // callers should keep the returned name rather than their input.
        val normalised = Usernames.normalise(username)
        val identity = engine.publicIdentity()

        // The account is rotated and persisted while engine.lock is held. The saved state already
        // holds the new fallback key before any upload, so it stays rotated locally even if the
        // server later rejects the account.
        val fallback: PreKeyBundle = synchronized(engine.lock) {
            val account = engine.account()
            // Each CryptoException subtype maps to the CryptoFailure reason of the same name; only
            // the subtype is carried over, not the native message.
            val blob = try {
                account.rotateFallbackPrekey()
            } catch (e: CryptoException) {
                // Native errors surface as CryptoFailure.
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
            }.also { engine.persistAccount(account) }
            PreKeyBundle(
                blob.ed25519,
                blob.curve25519,
                blob.oneTimeKey,
                blob.isFallback,
                blob.signature,
            )
        }
        // publishPrekeys takes a UByte, and toUByte keeps only the low 8 bits: a prekeyCount of
        // 256 becomes 0 and 300 becomes 44.
        val prekeys: List<PreKeyBundle> = synchronized(engine.lock) {
            val account = engine.account()
            val blobs = try {
                account.publishPrekeys_WZ4Q5Ns(prekeyCount.toUByte().toInt())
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
            }.also { engine.persistAccount(account) }
            // Of each published bundle only oneTimeKey and signature reach the request body; the
            // identity keys are sent once at the top level.
            blobs.map { PreKeyBundle(it.ed25519, it.curve25519, it.oneTimeKey, it.isFallback, it.signature) }
        }

        // The proof map is the solved puzzle, plus registrationCode when one is configured, plus a
        // ticket entry only when ticket is non-null.
        val body = Json.stringify(
            mapOf(
                "username" to normalised,
                "ed25519" to identity.ed25519,
                "curve25519" to identity.curve25519,
                "introMailbox" to mapOf(
                    "id" to (introMailbox.id as MailboxId).value,
                    "writeToken" to (introMailbox.write as ReadCapability).token,
                ),
                "fallback" to mapOf(
                    "oneTimeKey" to fallback.oneTimeKey,
                    "signature" to fallback.signature,
                ),
                "prekeys" to prekeys.map {
                    mapOf("oneTimeKey" to it.oneTimeKey, "signature" to it.signature)
                },
                "proof" to (
                    withRegistrationCode(solveProof("register", normalised), registrationCode) +
                        listOfNotNull(ticket?.let { "ticket" to it })
                    ),
            ),
        )
        val response = signed(
            "POST",
            "/v1/accounts",
            body,
        )
        // expectOk throws on any non-2xx status, so onRegistered runs only once the server has
        // accepted the account, and it receives the same fallback bundle that was uploaded.
        expectOk(response)
        onRegistered(fallback)
        return normalised
    }

    // Directory

    /**
     * Resolve `username`. This POST is unsigned; the invite travels in the body.
     */
    suspend fun lookup(username: String, invite: String): DirectoryEntry {
        val normalised = Usernames.normalise(username)
        val body = Json.stringify(
            mapOf(
                "username" to normalised,
                "invite" to invite,
                "proof" to solveProof("lookup", normalised),
            ),
        )
        // Goes straight to the transport with no timestamp, nonce or signature headers; the invite
        // and the solved proof in the body are all that accompany it.
        val response =
            transport.request("POST", "/v1/lookup", headers = emptyMap(), body = body)
        val json = AtomicFU.asObject(Json.parse(expectOk(response)))
        // The name is checked, not just the shape: the entry must bind the name asked for,
        // the identity keys and the prekey bundle as one record.
        val boundTo = AtomicFU.string("username", json)
        val ed25519 = AtomicFU.string("ed25519", json)
        val curve25519 = AtomicFU.string("curve25519", json)
        // The bundle and the intro mailbox are nested objects in the response, each read through
        // asObject before their fields are taken.
        val bundleJson = AtomicFU.asObject(json["bundle"])
        val bundleEd25519 = AtomicFU.string("ed25519", bundleJson)
        val bundleCurve25519 = AtomicFU.string("curve25519", bundleJson)
        val bundle = PreKeyBundle(
            bundleEd25519,
            bundleCurve25519,
            AtomicFU.string("oneTimeKey", bundleJson),
            AtomicFU.bool("isFallback", bundleJson),
            AtomicFU.string("signature", bundleJson),
        )
        val mailbox = AtomicFU.asObject(json["introMailbox"])
        val entry = DirectoryEntry(
            boundTo,
            ed25519,
            curve25519,
            bundle,
            OutboundMailbox(
                MailboxId(AtomicFU.string("id", mailbox)),
                ReadCapability(AtomicFU.string("writeToken", mailbox), 6),
            ),
        )
        // The parse alone can succeed on a mismatched record, so this check throws
        // IllegalStateException when the returned username differs from the normalised name asked
        // for, or when the bundle's keys differ from the top-level identity keys. Asking for one
        // name and getting another's entry fails here.
        check(entry.username == normalised && bundleEd25519 == ed25519 && bundleCurve25519 == curve25519) {
            "inconsistent directory entry"
        }
        return entry
    }

    // Inbound contact

    suspend fun setDiscoverable(username: String, discoverable: Boolean) {
        // The username is normalised into the path, and the body holds the single discoverable
        // flag.
        val response = signed(
            "PUT",
            "/v1/accounts/${Usernames.normalise(username)}/discoverable",
            Json.stringify(mapOf("discoverable" to discoverable)),
        )
        expectOk(response)
    }

    /**
     * ttlDays is sent as given; the reply's expiresAt is read as a long and, with the code,
     * returned in an Invite.
     */
    suspend fun createInvite(username: String, ttlDays: Int): Invite {
        val response = signed(
            "POST",
            "/v1/accounts/${Usernames.normalise(username)}/invites",
            Json.stringify(mapOf("ttlDays" to ttlDays)),
        )
        val json = AtomicFU.asObject(Json.parse(expectOk(response)))
        return Invite(AtomicFU.long_("expiresAt", json), AtomicFU.string("code", json))
    }

    suspend fun deleteAccount(username: String) {
        // With a null body, signed hashes the empty string, and the reply body is discarded once
        // the status is 2xx.
        expectOk(signed("DELETE", "/v1/accounts/${Usernames.normalise(username)}", body = null))
    }

    /** `POST /v1/accounts/{u}/avatar-ticket`. */
    suspend fun requestAvatarTicket(
        username: String,
        epochKeyId: ByteArray,
        ticket: TicketBlinder,
    ): ByteArray {
        // Unpadded URL-safe Base64, the same encoding signed uses for the nonce.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = Json.stringify(
            mapOf(
                "keyId" to encoder.encodeToString(Tickets.keyId(epochKeyId)),
                "blindedMsg" to encoder.encodeToString(ticket.native_.blindedMessage()),
            ),
        )
        val response = signed(
            "POST",
            "/v1/accounts/${Usernames.normalise(username)}/avatar-ticket",
            body,
        )
        // The reply must be a JSON object with a string blindSig; a non-2xx status throws in
        // expectOk before any parsing.
        val blindSig = AtomicFU.string("blindSig", AtomicFU.asObject(Json.parse(expectOk(response))))
        return ticket.finalize(Base64.getUrlDecoder().decode(blindSig))
    }

    /**
     * `POST /v1/accounts/{u}/call-tokens`. Between one and five tickets are signed in one
     * request.
     */
    suspend fun requestCallTokens(
        username: String,
        epochKeyId: ByteArray,
        tickets: ArrayList<TicketBlinder>,
    ): List<ByteArray> {
        // Throws IllegalArgumentException for an empty list or more than five tickets, before any
        // network call.
        require(tickets.size in 1..5)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = Json.stringify(
            mapOf(
                "keyId" to encoder.encodeToString(Tickets.keyId(epochKeyId)),
                "blindedMsgs" to tickets.map { encoder.encodeToString(it.native_.blindedMessage()) },
            ),
        )
        val response = signed(
            "POST",
            "/v1/accounts/${Usernames.normalise(username)}/call-tokens",
            body,
        )
        // A missing or non-list blindSigs, any non-string element, or a count different from the
        // tickets sent all raise the same "invalid call tokens" error.
        val blind = AtomicFU.asObject(Json.parse(expectOk(response)))["blindSigs"] as? List<*>
            ?: error("invalid call tokens")
        val signatures = blind.map { it as? String ?: error("invalid call tokens") }
        if (signatures.size != tickets.size) error("invalid call tokens")
        // Signatures pair with tickets by position, so the server must return them in the order
        // the blinded messages were sent.
        return tickets.zip(signatures) { ticket, sig ->
            ticket.finalize(Base64.getUrlDecoder().decode(sig))
        }
    }

    /** `POST /v1/accounts/{u}/gallery-ticket`. */
    suspend fun requestGalleryTicket(
        username: String,
        epochKeyId: ByteArray,
        ticket: TicketBlinder,
    ): ByteArray {
        // Same body and decoding as the avatar ticket; only the path differs.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = Json.stringify(
            mapOf(
                "keyId" to encoder.encodeToString(Tickets.keyId(epochKeyId)),
                "blindedMsg" to encoder.encodeToString(ticket.native_.blindedMessage()),
            ),
        )
        val response = signed(
            "POST",
            "/v1/accounts/${Usernames.normalise(username)}/gallery-ticket",
            body,
        )
        val blindSig = AtomicFU.string("blindSig", AtomicFU.asObject(Json.parse(expectOk(response))))
        return ticket.finalize(Base64.getUrlDecoder().decode(blindSig))
    }

    /**
     * `POST /v1/accounts/{u}/invite-tickets`. Blinds a fresh ticket, has the server sign it and
     * returns the finalised ticket together with the remaining allowance.
     */
    suspend fun requestInviteTicket(username: String, epochKeyId: ByteArray): Pair<String, Int> {
        val normalised = Usernames.normalise(username)
        // The ticket is blinded here rather than passed in, so the caller only supplies the epoch
        // key id.
        val ticket = Tickets.blind(2, epochKeyId)
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val body = Json.stringify(
            mapOf(
                "keyId" to encoder.encodeToString(Tickets.keyId(epochKeyId)),
                "blindedMsg" to encoder.encodeToString(ticket.native_.blindedMessage()),
            ),
        )
        val response = signed("POST", "/v1/accounts/$normalised/invite-tickets", body)
        val json = AtomicFU.asObject(Json.parse(expectOk(response)))
        val ticketBytes = ticket.finalize(Base64.getUrlDecoder().decode(AtomicFU.string("blindSig", json)))
        // The finalised ticket is returned as unpadded URL-safe Base64, and remaining is narrowed
        // from long to Int with toInt.
        return encoder.encodeToString(ticketBytes) to AtomicFU.long_("remaining", json).toInt()
    }

    /** `GET /v1/accounts/{u}/invite-tickets`. */
    suspend fun inviteAllowance(username: String): InviteAllowance {
        // A signed GET with a null body, so its body hash is SHA-256 of zero bytes.
        val response = signed(
            "GET",
            "/v1/accounts/${Usernames.normalise(username)}/invite-tickets",
            body = null,
        )
        val json = AtomicFU.asObject(Json.parse(expectOk(response)))
        return InviteAllowance(
            eligible = AtomicFU.bool("eligible", json),
            remaining = AtomicFU.long_("remaining", json).toInt(),
            limit = AtomicFU.long_("limit", json).toInt(),
        )
    }

    /**
     * Sends the mailbox in the same id and writeToken shape that register uses.
     */
    suspend fun replaceIntroMailbox(username: String, mailbox: IntroMailbox) {
        val response = signed(
            "PUT",
            "/v1/accounts/${Usernames.normalise(username)}/intro-mailbox",
            Json.stringify(
                mapOf(
                    "introMailbox" to mapOf(
                        "id" to (mailbox.id as MailboxId).value,
                        "writeToken" to (mailbox.write as ReadCapability).token,
                    ),
                ),
            ),
        )
        expectOk(response)
    }

    // Request

    /**
     * Sends a request signed over
     * `spirit-identity-v1\nMETHOD\nPATH\nTIMESTAMP\nNONCE\nSHA256HEX(BODY)`, with the timestamp,
     * nonce and signature carried in headers.
     */
    suspend fun signed(
        method: String,
        path: String,
        body: String?,
        headers: Map<String, String> = emptyMap(),
    ): IdentityResponse {
        // Decimal milliseconds; the same string goes into both the canonical string and the
        // header, so the server can rebuild exactly what was signed.
        val timestamp = clock().toString()
        // Sixteen random bytes encode to 22 unpadded Base64 characters.
        val nonceBytes = ByteArray(16)
        random.nextBytes(nonceBytes)
        val nonce = Base64.getUrlEncoder().withoutPadding().encodeToString(nonceBytes)
        // A null body is hashed as the empty string; each digest byte formats as two lowercase hex
        // digits, giving 64 characters.
        val bodyHash = MessageDigest.getInstance("SHA-256")
            .digest((body ?: "").toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val canonical = "spirit-identity-v1\n$method\n$path\n$timestamp\n$nonce\n$bodyHash"
        val signature = engine.signIdentityRequest(canonical.toByteArray(Charsets.UTF_8))
        // Caller headers are added last, so a caller key equal to one of the x-spirit names
        // replaces the generated value.
        val allHeaders = mapOf(
            "x-spirit-timestamp" to timestamp,
            "x-spirit-nonce" to nonce,
            "x-spirit-signature" to signature,
        ) + headers
        return transport.request(method, path, allHeaders, body)
    }

    /** Fetches a puzzle set for `purpose` and solves it, bound to `username`. */
    suspend fun solveProof(purpose: String, username: String): Map<String, Any> {
        // Puzzles are fetched unsigned, and purpose is placed in the query string without
        // encoding.
        val response = transport.request("GET", "/v1/puzzles?purpose=$purpose", emptyMap(), null)
        val json = AtomicFU.asObject(Json.parse(expectOk(response)))
        val challenge = AtomicFU.string("challenge", json)
        val count = AtomicFU.long_("count", json).toInt()
        val bits = AtomicFU.long_("bits", json).toInt()
        // Bounds are checked before solving: a count of 65 or bits of 0 or 29 throws
        // IllegalArgumentException, as does a challenge longer than 200 characters or one
        // containing a double quote.
        require(count in 1..64 && bits in 1..28) { "unreasonable puzzles" }
        require(challenge.length <= 200 && '"' !in challenge) { "malformed challenge" }
        // register extends this map with registrationCode and ticket; lookup sends it as it is.
        return mapOf(
            "challenge" to challenge,
            "nonces" to solvePuzzles("$challenge.$username", count, bits),
        )
    }

    /** Returns the body of a 2xx response, otherwise throws with the server's error, if any. */
    fun expectOk(response: IdentityResponse): String {
        val body = response.body
        if (response.status in 200..299) {
            return body
        }
        // If the body is not a JSON object with a string error field, the message becomes
        // "unknown"; the status and full body still travel in the exception.
        val error = runCatching {
            AtomicFU.string("error", AtomicFU.asObject(Json.parse(body)))
        }.getOrDefault("unknown")
        throw IdentityException(response.status, error, body)
    }

    /**
     * Null and empty codes are both treated as absent, so an empty registrationCode leaves the
     * proof unchanged.
     */
    companion object {
        /** Adds the registration code, when one is configured, to a solved proof. */
        fun withRegistrationCode(proof: Map<String, Any?>, registrationCode: String?): Map<String, Any?> =
            if (registrationCode.isNullOrEmpty()) proof else proof + ("registrationCode" to registrationCode)
    }
}
