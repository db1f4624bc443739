// Local replacement of the backup service (stands in for the remote backup server): one blob per
// account locator, created with a proof of work, overwritten and deleted only with the write
// secret (kept as its hash), fetched with a proof of work.
package stubs.services

class Backup(private val puzzles: Puzzles) : Service("backup") {
    class Stored(val secretHash: String, val blob: String)

    val backups = HashMap<String, Stored>()

    /** The single-nonce proof this service asks for: SHA-256("$challenge.$locator.$nonce") with `difficulty` zero bits. */
    private fun check(purpose: String, proof: Any?, locator: String) {
        val map = proof as? Map<*, *> ?: fail(403, "invalid_proof")
        val challenge = map["challenge"] as? String
        val nonce = map["nonce"]?.toString() ?: fail(403, "invalid_proof")
        val (_, bits) = puzzles.open("backup-$purpose", challenge)
        if (!Regex("^[0-9]{1,19}$").matches(nonce) || Puzzles.zeroBits(sha256("$challenge.$locator.$nonce")) < bits) fail(403, "invalid_proof")
    }

    private fun secret(c: Call) = B64.url(sha256(c.body.str("writeSecret")))

    init {
        on("GET", "/v1/challenge") { c ->
            val purpose = c.query("purpose")
            if (purpose != "create" && purpose != "fetch") fail(400, "unknown_purpose")
            c.json(200, "challenge" to puzzles.challenge("backup-$purpose", 1, BITS), "difficulty" to BITS.toLong())
        }
        on("PUT", "/v1/backups/{locator}") { c ->
            val locator = c.params[0]
            val old = backups[locator]
            if (old == null) {
                if (c.body.opt("proof") == null) fail(403, "proof_required")
                check("create", c.body.opt("proof"), locator)
            } else if (!same(old.secretHash, secret(c))) fail(401, "bad_secret")
            B64.any(c.body.str("blob"))
            backups[locator] = Stored(secret(c), c.body.str("blob"))
        }
        on("POST", "/v1/backups/fetch") { c ->
            val locator = c.body.str("locator")
            check("fetch", c.body.opt("proof"), locator)
            c.json(200, "blob" to (backups[locator] ?: fail(404, "not_found")).blob)
        }
        on("DELETE", "/v1/backups/{locator}") { c ->
            val old = backups[c.params[0]] ?: return@on
            if (!same(old.secretHash, secret(c))) fail(401, "bad_secret")
            backups.remove(c.params[0])
        }
    }

    companion object {
        const val BITS = 8
    }
}
