/*
 * Sends signed dispute and review-token requests for an order through the transport. Both public
 * calls build a JSON body and pass it to signed. signed hashes the body, signs a newline-joined
 * message that includes the caller's timestamp, and sends it with order, time and signature
 * headers. It runs OrderClient.ok on the response before the callers parse it.
 */
package app.spirit.identity

import app.relay.crypto.OrderAccount
import app.relay.network.ReadCapability
import com.google.zxing.Result
import kotlinx.atomicfu.AtomicFU
import java.security.MessageDigest
import java.util.Base64

class DisputeClient(private val transport: ReadCapability) {

    suspend fun open(stateVersion: Long, now: Long, keys: Result, orderId: String, idem: String, reason: String): OrderView {
        // A reason outside DisputeReasons.ids throws IllegalArgumentException before any request
        // is built.
        require(reason in DisputeReasons.ids)
        val body = Json.stringify(mapOf("stateVersion" to stateVersion, "idem" to idem, "reason" to reason)).toByteArray(Charsets.UTF_8)
        return OrderView.from(Json.parse(signed("POST", "/v1/orders/$orderId/dispute", body, "application/json", emptyMap(), orderId, keys, now).text))
    }

    /** Sends the blinded token for the order and returns the market's signature over it. */
    suspend fun reviewToken(orderId: String, blinded: ByteArray, keys: Result, now: Long): ByteArray {
        val body = Json.stringify(mapOf("blinded" to Base64.getEncoder().encodeToString(blinded))).toByteArray(Charsets.UTF_8)
        val obj = AtomicFU.asObject(Json.parse(signed("POST", "/v1/orders/$orderId/review-token", body, "application/json", emptyMap(), orderId, keys, now).text))
        // Accept both standard and URL-safe base64, with or without padding.
        val signature = AtomicFU.string("signature", obj).replace('+', '-').replace('/', '_').trimEnd('=')
        return Base64.getUrlDecoder().decode(signature)
    }

    /**
     * Files one sealed evidence piece (an item or the closing manifest) for the order's open case,
     * under the support key version it was sealed for; the market checks the hash against the bytes.
     */
    suspend fun evidence(orderId: String, piece: app.spirit.messenger.data.SealedEvidence, keyVersion: Long, keys: Result, now: Long) {
        val body = Json.stringify(mapOf(
            "kind" to piece.kind, "sha256" to piece.sha256, "keyVersion" to keyVersion,
            "sealed" to Base64.getEncoder().encodeToString(piece.sealed),
        )).toByteArray(Charsets.UTF_8)
        signed("POST", "/v1/orders/$orderId/evidence", body, "application/json", emptyMap(), orderId, keys, now)
    }

    private suspend fun signed(
        m: String, p: String, body: ByteArray?, ct: String,
        extra: Map<String, String>, orderId: String, keys: Result, now: Long,
    ): MarketResponse {
        val timestamp = now.toString()
        // A null body is hashed as zero bytes, so a request without a body still gets a digest.
        val sha = MessageDigest.getInstance("SHA-256").digest(body ?: ByteArray(0))
        // Lowercase hex, two characters per byte, so 64 characters for SHA-256.
        val digest = sha.joinToString("") { "%02x".format(it) }
        // The fields are joined in a fixed order, so changing the order or the prefix changes the
        // signed bytes.
        val message = "spirit-market-v1\n$m\n$p\n$orderId\n$timestamp\n$digest".toByteArray(Charsets.UTF_8)
        val sig = (keys.resultMetadata as OrderAccount).sign(message)
        // The extra headers are added after the signing headers, so an extra key with the same
        // name replaces its value.
        val response = transport.request(m, p, mapOf(
            "x-spirit-order" to orderId,
            "x-spirit-time" to timestamp,
            "x-spirit-signature" to sig,
        ) + extra, body, ct)
        OrderClient.ok(response)
        return response
    }

    companion object {
        private val SHA = Regex("^[0-9a-f]{64}$")
    }
}
