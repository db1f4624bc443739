// Local replacement of the calls service (stands in for the remote TURN credential service):
// trades one call token, a ticket blind-signed by the directory's call key, for short-lived TURN
// credentials in the TURN REST form (username "expiry:handle", credential HMAC-SHA1 of it under
// a secret made at start), and revokes them by handle. No relay of media runs here.
package stubs.services

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Calls(private val callToken: TicketKey) : Service("calls") {
    private val secret = ByteArray(32).also(random::nextBytes)
    /** Handles of the credentials handed out and not revoked, with their expiry. */
    val credentials = HashMap<String, Long>()

    init {
        on("POST", "/v1/credentials") { c ->
            val token = B64.any(c.body.str("token"))
            if (!callToken.verify(token)) fail(403, "bad_token")
            if (!callToken.spend(token)) fail(409, "token_used")
            val handle = randomId(16)
            val expires = System.currentTimeMillis() / 1000 + TTL
            credentials[handle] = expires
            val username = "$expires:$handle"
            val credential = B64.std(Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret, "HmacSHA1")) }.doFinal(username.toByteArray()))
            val server = mapOf("username" to username, "credential" to credential, "urls" to listOf("turn:127.0.0.1:3478?transport=udp"))
            c.json(200, "handle" to handle, "region" to "LOC", "expiresAt" to expires * 1000, "servers" to listOf(server))
        }
        on("POST", "/v1/credentials/revoke") { c -> credentials.remove(c.body.str("handle")) ?: fail(404, "not_found") }
    }

    companion object {
        const val TTL = 3600L
    }
}
