// Local replacement of the directory (identity) service (stands in for the remote directory):
// registers usernames against a phone or invite ticket and a solved puzzle, answers lookups with
// one prekey bundle each, keeps invites (until the intro mailbox is replaced), and blind-signs avatar, gallery, call and invite tickets.
// Account calls carry an Ed25519 signature over
// `spirit-identity-v1\nMETHOD\nPATH\nTIMESTAMP\nNONCE\nsha256hex(body)`, checked with the JDK.
package stubs.services

class Directory(
    private val puzzles: Puzzles,
    private val phone: TicketKey,
    private val invite: TicketKey,
    private val avatar: TicketKey,
    private val gallery: TicketKey,
    private val calls: TicketKey,
) : Service("directory") {
    class Prekey(val oneTimeKey: String, val signature: String)

    class Account(
        val username: String, val ed25519: String, val curve25519: String,
        var introId: String, var introWrite: String, val fallback: Prekey, val prekeys: ArrayDeque<Prekey>,
    ) {
        var discoverable = false
        val invites = HashMap<String, Long>()
        var inviteTickets = 0
    }

    val accounts = HashMap<String, Account>()
    private val nonces = HashSet<String>()

    /** Checks the request signature with [key]; refuses stale, replayed or forged requests with 401. */
    private fun signedBy(c: Call, key: String) {
        val time = c.header("x-spirit-timestamp")?.toLongOrNull() ?: fail(401, "unsigned")
        val nonce = c.header("x-spirit-nonce") ?: fail(401, "unsigned")
        if (Math.abs(System.currentTimeMillis() - time) > SKEW) fail(401, "clock_skew")
        val canonical = "spirit-identity-v1\n${c.method}\n${c.path}\n$time\n$nonce\n${hex(sha256(c.bytes))}"
        if (!ed25519Verify(key, canonical.toByteArray(), c.header("x-spirit-signature"))) fail(401, "bad_signature")
        if (!nonces.add("$time.$nonce")) fail(401, "replayed")
    }

    private fun account(c: Call): Account {
        val account = accounts[c.params[0]] ?: fail(404, "not_found")
        signedBy(c, account.ed25519)
        return account
    }

    private fun prekey(o: Obj) = Prekey(o.str("oneTimeKey"), o.str("signature"))

    /** Blind-signs [blinded] with the key among [keys] that [keyId] names. */
    private fun sign(keyId: String, blinded: String, vararg keys: TicketKey): String {
        val key = keys.firstOrNull { it.keyId == keyId } ?: fail(400, "unknown_key")
        return B64.url(key.blindSign(B64.any(blinded)))
    }

    init {
        on("GET", "/v1/puzzles") { c ->
            val purpose = c.query("purpose")
            if (purpose != "register" && purpose != "lookup") fail(400, "unknown_purpose")
            c.json(200, puzzles.issue("directory-$purpose"))
        }
        on("POST", "/v1/accounts") { c ->
            val body = c.body
            signedBy(c, body.str("ed25519"))
            val username = body.str("username")
            if (!USERNAME.matches(username) || username in RESERVED) fail(400, "invalid_username")
            val proof = body.obj("proof")
            puzzles.check("directory-register", proof.map, username)
            val ticket = B64.any(proof.optStr("ticket") ?: fail(403, "invalid_proof", mapOf("reason" to "ticket_required")))
            val issuer = when {
                phone.verify(ticket, phone.registration(1)) -> phone
                invite.verify(ticket, invite.registration(2)) -> invite
                else -> fail(403, "invalid_proof", mapOf("reason" to "bad_ticket"))
            }
            if (accounts.containsKey(username)) fail(409, "username_taken")
            if (!issuer.spend(ticket)) fail(409, "ticket_used")
            val intro = body.obj("introMailbox")
            accounts[username] = Account(
                username, body.str("ed25519"), body.str("curve25519"), intro.str("id"), intro.str("writeToken"),
                prekey(body.obj("fallback")), ArrayDeque(body.list("prekeys").map { prekey(Obj(it as Map<*, *>)) }),
            )
            c.json(201, "username" to username)
        }
        on("POST", "/v1/lookup") { c ->
            val username = c.body.str("username")
            puzzles.check("directory-lookup", c.body.opt("proof"), username)
            val account = accounts[username] ?: fail(404, "not_found")
            val code = c.body.optStr("invite")
            val invited = code?.let { account.invites[it] }?.let { it > System.currentTimeMillis() } == true
            if (!account.discoverable && !invited) fail(404, "not_found")
            // Each invite works once (the app's share text and find page say so): the lookup it opens uses it up.
            if (invited) account.invites.remove(code)
            val prekey = account.prekeys.removeFirstOrNull()
            val bundle = mapOf(
                "ed25519" to account.ed25519, "curve25519" to account.curve25519,
                "oneTimeKey" to (prekey ?: account.fallback).oneTimeKey, "isFallback" to (prekey == null),
                "signature" to (prekey ?: account.fallback).signature,
            )
            c.json(
                200, "username" to username, "ed25519" to account.ed25519, "curve25519" to account.curve25519,
                "bundle" to bundle, "introMailbox" to mapOf("id" to account.introId, "writeToken" to account.introWrite),
            )
        }
        on("PUT", "/v1/accounts/{u}/discoverable") { c ->
            val account = account(c)
            account.discoverable = c.body.bool("discoverable")
            c.json(200, "discoverable" to account.discoverable)
        }
        on("POST", "/v1/accounts/{u}/invites") { c ->
            val account = account(c)
            val days = c.body.long("ttlDays")
            if (days !in 1..30) fail(400, "bad_ttl")
            val now = System.currentTimeMillis()
            account.invites.values.removeIf { it < now }
            val code = randomId(24)
            account.invites[code] = now + days * 86_400_000
            c.json(200, "code" to code, "expiresAt" to account.invites[code])
        }
        on("DELETE", "/v1/accounts/{u}") { c -> accounts.remove(account(c).username) }
        on("POST", "/v1/accounts/{u}/avatar-ticket") { c ->
            account(c)
            c.json(200, "blindSig" to sign(c.body.str("keyId"), c.body.str("blindedMsg"), avatar, gallery))
        }
        on("POST", "/v1/accounts/{u}/gallery-ticket") { c ->
            account(c)
            c.json(200, "blindSig" to sign(c.body.str("keyId"), c.body.str("blindedMsg"), gallery))
        }
        on("POST", "/v1/accounts/{u}/call-tokens") { c ->
            account(c)
            val blinded = c.body.list("blindedMsgs")
            if (blinded.size !in 1..5) fail(400, "bad_count")
            c.json(200, "blindSigs" to blinded.map { sign(c.body.str("keyId"), it as? String ?: fail(400, "bad_request"), calls) })
        }
        on("POST", "/v1/accounts/{u}/invite-tickets") { c ->
            val account = account(c)
            if (account.inviteTickets >= INVITE_LIMIT) fail(429, "no_invites_left")
            val sig = sign(c.body.str("keyId"), c.body.str("blindedMsg"), invite)
            account.inviteTickets++
            c.json(200, "blindSig" to sig, "remaining" to (INVITE_LIMIT - account.inviteTickets).toLong())
        }
        on("GET", "/v1/accounts/{u}/invite-tickets") { c ->
            val left = INVITE_LIMIT - account(c).inviteTickets
            c.json(200, "eligible" to (left > 0), "remaining" to left.toLong(), "limit" to INVITE_LIMIT.toLong())
        }
        on("PUT", "/v1/accounts/{u}/intro-mailbox") { c ->
            val account = account(c)
            val intro = c.body.obj("introMailbox")
            account.introId = intro.str("id")
            account.introWrite = intro.str("writeToken")
            // A new address ends the old one's unused invites (the app tells the person so).
            account.invites.clear()
        }
    }

    companion object {
        const val SKEW = 5 * 60_000L
        const val INVITE_LIMIT = 5
        val USERNAME = Regex("^[a-z][a-z0-9_]{2,19}$")
        val RESERVED = setOf(
            "abuse", "admin", "administrator", "anonymous", "help", "info", "moderator", "official", "postmaster",
            "privacy", "root", "security", "spirit", "spirit_official", "spirit_support", "spirit_team",
            "spiritmessenger", "staff", "support", "system", "team", "webmaster",
        )
    }
}
