/*
 * Builds requests to a market relay through the injected transport and turns the relay's JSON
 * replies into views. Chat bundles, reviews and puzzles are fetched without signing. Order reads,
 * actions, payments and returns go through signed, which adds order id, time and signature
 * headers. Order creation and review posting first fetch a puzzle challenge and solve it with
 * solvePuzzles. Every reply passes through ok before it is parsed, so any non-2xx status becomes a
 * MarketException. No state is kept between calls beyond the constructor arguments.
 */
package app.spirit.identity

import app.relay.crypto.CryptoFailure
import app.relay.crypto.Puzzles
import app.relay.crypto.OrderAccount
import app.relay.network.ReadCapability
import com.google.zxing.Result
import kotlinx.atomicfu.AtomicFU
import java.security.MessageDigest
import java.util.Base64

/**
 * Market relay client: shop chat bundles, orders and their signed actions,
 * payments and returns, and puzzle-gated listing reviews.
 */
class OrderClient(
    private val transport: ReadCapability,
    private val solvePuzzles: (String, Int, Int) -> List<Any?> = { challenge, count, difficulty ->
        Puzzles.solve(challenge, count, difficulty)
    },
) {

    /** Fetches the shop's chat bundle. */
    suspend fun chatBundle(
        shopId: String,
    ): String {
        // The id must be "shop_" followed by exactly 22 letters, digits, underscores or hyphens.
        // Anything else throws IllegalArgumentException before a request is made, so slashes or
        // query characters never reach the path.
        require(Regex("""^shop_[A-Za-z0-9_-]{22}$""").matches(shopId))
        val response = transport.request(
            "GET",
            "/v1/shops/$shopId/chat",
            emptyMap(),
            null,
            null,
        )
        ok(response)
        return AtomicFU.string("bundle", AtomicFU.asObject(Json.parse(response.text)))
    }

    /** Reads an order through a request signed with the order key. */
    suspend fun order(
        orderId: String,
        signer: Result,
        nowSeconds: Long,
    ): OrderView {
        // There is no body here, so signed hashes an empty byte array and sends no content type.
        val response = signed(
            "GET",
            "/v1/orders/$orderId",
            null,
            orderId,
            signer,
            nowSeconds,
        )
        return OrderView.from(Json.parse(response.text))
    }

    /** Creates an order: solves a puzzle bound to the order key, signs the order
     *  payload with that key and posts it. Returns the relay's order view. */
    @Throws(CryptoFailure::class)
    suspend fun create(
        listingId: String,
        listingVersion: Long,
        amount: Long,
        orderCurve: String,
        refundHash: String,
        signer: Result,
        nowSeconds: Long,
    ): OrderView {
        // The puzzle is fetched without a body or signature, and a non-2xx reply throws in ok
        // before any solving starts.
        val puzzles = transport.request("POST", "/v1/puzzles", emptyMap(), null, null)
        ok(puzzles)
        val pow = AtomicFU.asObject(Json.parse(puzzles.text))
        val challenge = AtomicFU.string("challenge", pow)
        // The signer's text is used as the hex order key. The same string goes into the solver
        // input, the signed payload and the body, so all three agree.
        val orderKeyHex = signer.text as String
        // The solver input is the challenge, then ".order:", then the key. For example, challenge
        // "c1" and key "ab" give "c1.order:ab". The count and bits fields become the nonce count
        // and the difficulty.
        val nonces = solvePuzzles(
            "$challenge.order:$orderKeyHex",
            AtomicFU.long_("count", pow).toInt(),
            AtomicFU.long_("bits", pow).toInt(),
        )
        val proof = mapOf("challenge" to challenge, "nonces" to nonces)
        // The same time string goes into both the payload and the body, so the signed text can be
        // rebuilt from the body fields.
        val time = nowSeconds.toString()
        // The payload has nine lines in a fixed order: the tag, "order-create", listing id,
        // version, amount, key, curve, refund hash and time, with no trailing newline. Changing
        // the order or the text of any field changes the bytes that are signed.
        val payload = buildString {
            append("spirit-market-v1\norder-create\n")
                .append(listingId).append('\n').append(listingVersion).append('\n')
                .append(amount).append('\n').append(orderKeyHex).append('\n')
                .append(orderCurve).append('\n')
                .append(refundHash).append('\n').append(time)
        }
        // The amount is sent under "price". The signature covers the payload bytes built above,
        // not this JSON.
        val body = json(mapOf(
            "proof" to proof,
            "listingId" to listingId,
            "listingVersion" to listingVersion,
            "price" to amount,
            "orderKey" to orderKeyHex,
            "orderCurve" to orderCurve,
            "refundHash" to refundHash,
            "time" to time,
            "signature" to (signer.resultMetadata as OrderAccount).sign(payload.toByteArray()),
        ))
        val response = transport.request(
            "POST",
            "/v1/orders",
            emptyMap(),
            body,
            "application/json",
        )
        ok(response)
        return OrderView.from(Json.parse(response.text))
    }

    /** Sends a request carrying the order id, the time and a signature over
     *  method, path, order id, time and the SHA-256 of the body. */
    private suspend fun signed(
        method: String,
        path: String,
        body: ByteArray?,
        orderId: String,
        signer: Result,
        nowSeconds: Long,
    ): MarketResponse {
        // The id may hold only letters, digits, underscores or hyphens, so it stays one path segment.
        require(Regex("""^[A-Za-z0-9_-]+$""").matches(orderId))
        val time = nowSeconds.toString()
        val bytes = body ?: ByteArray(0)
        // The hash is SHA-256 over the body, or over an empty array when there is no body, encoded
        // as base64url without padding.
        val bodyHash = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
        // For a GET of /v1/orders/o1 at time 100, the signed text is the tag, "GET", the path,
        // "o1", "100" and the empty-body hash, joined by newlines.
        val payload = "spirit-market-v1\n$method\n$path\n$orderId\n$time\n$bodyHash"
        val headers = mapOf(
            "x-spirit-order" to orderId,
            "x-spirit-time" to time,
            "x-spirit-signature" to (signer.resultMetadata as OrderAccount).sign(payload.toByteArray()),
        )
        val response = transport.request(
            method,
            path,
            headers,
            body,
            if (body == null) null else "application/json",
        )
        ok(response)
        return response
    }

    /** Posts an order action with stateVersion and idem.
     *  [path] = cancel | accept-delivery | revision. */
    suspend fun action(
        stateVersion: Long,
        nowSeconds: Long,
        signer: Result,
        orderId: String,
        path: String,
        idem: String,
    ): OrderView {
        // Only these three action names are accepted, and any other throws before a request is
        // sent.
        require(path in setOf("cancel", "accept-delivery", "revision"))
        // An insertion-ordered map keeps stateVersion ahead of idem when the map is iterated.
        val full = linkedMapOf<String, Any?>()
        full["stateVersion"] = stateVersion
        full["idem"] = idem
        val response = signed("POST", "/v1/orders/$orderId/$path", json(full), orderId, signer, nowSeconds)
        return OrderView.from(Json.parse(response.text))
    }

    /** Pays an order with the given inputs and blinded change outputs. */
    suspend fun pay(
        orderId: String,
        stateVersion: Long,
        idem: String,
        inputs: List<Any?>,
        change: List<WalletClient.Output>,
        signer: Result,
        nowSeconds: Long,
    ): OrderMoney {
        // The change outputs go through outputs, which turns each one into a keyId plus its
        // blinded bytes in base64url.
        val body = json(mapOf(
            "stateVersion" to stateVersion,
            "idem" to idem,
            "inputs" to inputs,
            "change" to outputs(change),
        ))
        val response = signed("POST", "/v1/orders/$orderId/pay", body, orderId, signer, nowSeconds)
        // money reads the updated order and the returned signatures from the same reply.
        return money(response)
    }

    /** Returns an order's reserve by revealing the refund secret, with blinded outputs. */
    suspend fun returnReserve(
        orderId: String,
        refundSecret: ByteArray,
        idem: String,
        change: List<WalletClient.Output>,
        signer: Result,
        nowSeconds: Long,
    ): OrderMoney {
        // The refund secret is sent as base64url without padding. The blinded outputs go under
        // "outputs" here, but under "change" in pay.
        val body = json(mapOf(
            "refundSecret" to Base64.getUrlEncoder().withoutPadding().encodeToString(refundSecret),
            "idem" to idem,
            "outputs" to outputs(change),
        ))
        val response = signed("POST", "/v1/orders/$orderId/return", body, orderId, signer, nowSeconds)
        return money(response)
    }

    /** Posts a review for the token's listing, gated by a fresh puzzle proof. */
    suspend fun post(token: ReviewToken, rating: Int, text: String) {
        // Both the rating range and the 500-character limit on the trimmed text are checked before
        // any puzzle work is done.
        require(rating in 1..5)
        val trimmed = text.trim()
        require(trimmed.length <= 500)
        // The listing id is part of the solver input, so each proof is tied to the listing being
        // reviewed.
        val proof = proof("review:${token.listingId}")
        val body = json(mapOf(
            "proof" to proof,
            "listingId" to token.listingId,
            "keyId" to token.keyId,
            "rating" to rating.toLong(),
            "text" to trimmed,
            "token" to Base64.getUrlEncoder().withoutPadding().encodeToString(token.finished),
        ))
        val response = transport.request("POST", "/v1/reviews", emptyMap(), body, "application/json")
        ok(response)
    }

    /** The listing's reviews and aggregate rating. Rows that fail to parse or
     *  have a rating outside 1..5 are skipped. */
    suspend fun reviews(listingId: String): ListingReviews {
        // The id must be "lst_" followed by exactly 16 letters, digits, underscores or hyphens.
        require(Regex("""^lst_[A-Za-z0-9_-]{16}$""").matches(listingId))
        val response = transport.request(
            "GET",
            "/v1/listings/$listingId/reviews",
            emptyMap(),
            null,
            null,
        )
        ok(response)
        val root = AtomicFU.asObject(Json.parse(response.text))
        // A missing or non-list "reviews" field yields no rows. runCatching turns each malformed
        // or out-of-range row into null, and mapNotNull drops it, so one bad row does not fail the
        // whole call.
        val rows = (root["reviews"] as? List<*>).orEmpty().mapNotNull { entry ->
            runCatching {
                val value = AtomicFU.asObject(entry)
                val rating = AtomicFU.long_("rating", value).toInt()
                require(rating in 1..5)
                ListingReview(
                    rating,
                    AtomicFU.long_("day", value),
                    AtomicFU.string("id", value),
                    AtomicFU.string("text", value).take(500),
                )
            }.getOrNull()
        }
        return ListingReviews(ListingRating.parse(root["rating"]), ArrayList(rows))
    }

    /** Solves a fresh puzzle bound to [action] and returns the proof. */
    suspend fun proof(action: String): Map<String, Any?> {
        // Each call fetches a new challenge, so every proof comes from its own puzzle.
        val response = transport.request("POST", "/v1/puzzles", emptyMap(), null, null)
        ok(response)
        val pow = AtomicFU.asObject(Json.parse(response.text))
        val challenge = AtomicFU.string("challenge", pow)
        val nonces = solvePuzzles(
            "$challenge.$action",
            AtomicFU.long_("count", pow).toInt(),
            AtomicFU.long_("bits", pow).toInt(),
        )
        return mapOf("challenge" to challenge, "nonces" to nonces)
    }

    companion object {
        /**
         * Kotlin's toByteArray encodes as UTF-8 by default. These exact bytes are what signed
         * hashes.
         */
        private fun json(fields: Map<String, Any?>) = Json.stringify(fields).toByteArray()

        internal fun money(response: MarketResponse): OrderMoney {
            val root = AtomicFU.asObject(Json.parse(response.text))
            // A missing signatures field gives an empty list, and order is kept. An entry that is
            // not a string, or is not valid base64url, throws.
            val signatures = (root["signatures"] as? List<*> ?: emptyList<Any?>()).map { value ->
                Base64.getUrlDecoder().decode(value as String)
            }
            return OrderMoney(
                OrderView.from(root["order"]),
                ArrayList(signatures),
            )
        }

        internal fun outputs(outputs: List<WalletClient.Output>) =
            outputs.map { output ->
                mapOf(
                    "keyId" to output.keyId,
                    "blinded" to Base64.getUrlEncoder().withoutPadding().encodeToString(output.blinded),
                )
            }

        internal fun ok(response: MarketResponse) {
            // Any status from 200 to 299 passes silently.
            if (response.status !in 200..299) {
                // The relay's "error" string is used as the message when the body parses and holds
                // one. Otherwise the message falls back to the status, so a 503 with an HTML body
                // gives "http_503".
                val error = runCatching { AtomicFU.asObject(Json.parse(response.text))["error"] as? String }
                    .getOrNull()
                throw MarketException(error ?: "http_${response.status}", response.status)
            }
        }
    }
}
