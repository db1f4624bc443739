/*
 * Wraps two remote services behind one class. Each call builds a JSON body or query, sends it
 * through wallet or payouts, passes the response through ok, and parses the reply into a small
 * data class. Only recipient uses payouts; every other call goes to wallet. Blinded outputs always
 * leave through wire and signatures always come back through sigs, so issue, exchange and redeem
 * share one encoding. Several replies are checked locally before use: the checkout scheme, key
 * list format and version, public key hashes, quote sums and puzzle bounds.
 */
package app.spirit.identity

import app.relay.crypto.Puzzles
import app.relay.network.ReadCapability
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Collections

/**
 * Client for the wallet and payout services: purchases, issuance, exchange,
 * key lists and cash-out.
 */
class WalletClient(val wallet: ReadCapability, val payouts: ReadCapability) {

    /** Solves the proof-of-work puzzles the payout service hands out. */
    val solvePuzzles: (String, Int, Int) -> List<*> = Puzzles::solve

    /**
     * A fee breakdown from quote. The constructor does not check the sum; quote checks it before
     * building one. token is the reply's "quote" string, which redeem sends back as-is.
     */
    data class Quote(
        val gross: Long,
        val paystackFee: Long,
        val spiritFee: Long,
        val net: Long,
        val token: String,
    )

    /**
     * One entry of a key list. cls is always "fresh" or "matured" when built by keyList. value is
     * read as a Long and narrowed with toInt.
     */
    data class KeyInfo(val id: String, val cls: String, val value: Int, val period: String)

    /**
     * version equals the version inside body, because keyList refuses a mismatch. body holds the
     * exact UTF-8 bytes of the "body" string as received, and signature holds the URL-safe Base64
     * decoding of the envelope's signature.
     */
    data class KeyList(
        val version: Long,
        val validUntil: String,
        val keys: List<KeyInfo>,
        val body: ByteArray,
        val signature: ByteArray,
    )

    /**
     * A blinded message to be signed under the key keyId. wire encodes blinded with b64url for
     * every call that sends outputs.
     */
    data class Output(val keyId: String, val blinded: ByteArray)

    /**
     * signatures are the decoded change signatures from redeem, in the order the reply lists them.
     */
    data class Redemption(val id: String, val signatures: List<ByteArray>)

    /**
     * maskedName is null when optString yields nothing for "maskedName".
     */
    data class Recipient(val code: String, val maskedName: String?)

    /**
     * The reply's fields for a redemption, read as they come back.
     */
    data class RedemptionStatus(
        val status: String,
        val gross: Long,
        val net: Long,
        val refundIssued: Boolean,
    )

    data class Purchase(val id: String, val checkoutUrl: String, val charged: Long)

    /**
     * keyPeriod comes from optString, so it may be null.
     */
    data class PurchaseStatus(
        val status: String,
        val amount: Long,
        val issued: Boolean,
        val keyPeriod: String?,
    )

    /**
     * paymentChannels is never empty when built by settings, and holds only KNOWN_CHANNELS
     * entries.
     */
    data class Settings(
        val purchaseCap: Long,
        val purchaseFeeBps: Long,
        val redemptionCap: Long,
        val redemptionFeeBps: Long,
        val transferFee: Long,
        val waitHours: Long,
        val testMode: Boolean,
        val paymentChannels: List<String>,
    )

    /** Starts a purchase of [amount] and returns where to pay for it. */
    public suspend fun createPurchase(amount: Long, claimHash: ByteArray, idem: String): Purchase {
        /**
         * claimHash travels as b64url text. idem is passed through unchanged, as in redeem.
         */
        val body = Json.stringify(
            mapOf(
                "amount" to amount,
                "claimHash" to b64url(claimHash),
                "idem" to idem,
            )
        )
        val wire = wallet.request("POST", "/v1/purchases", emptyMap(), body)
        val o = Json.parse(ok(wire)).asObject()
        /**
         * If the scheme check fails, the caller gets an IllegalStateException and never sees the
         * purchase ID.
         */
        val checkout = o.string("checkoutUrl")
        // The checkout is checked before anyone is sent to it: HTTPS only.
        if (!checkout.startsWith("https://")) {
            error("checkout must be HTTPS")
        }
        return Purchase(o.string("purchaseId"), checkout, o.long("charged"))
    }

    /**
     * A status in 200..299 returns the body untouched. Any other status throws WalletException
     * with the reply's "error" string. If the body is not JSON or lacks that field, the message is
     * "unknown", e.g. a 502 with an HTML body gives WalletException(502, "unknown").
     */
    private fun ok(response: IdentityResponse): String {
        if (response.status !in 200..299) {
            val message = runCatching { Json.parse(response.body).asObject().string("error") }
                .getOrNull() ?: "unknown"
            throw WalletException(response.status, message)
        }
        return response.body
    }

    /**
     * A missing or non-list "signatures" field yields an empty list rather than an error. Any
     * entry that is not a string throws "bad signature". Entries are decoded with the URL-safe
     * Base64 alphabet, and their order is kept.
     */
    private fun sigs(o: Map<String, Any?>): List<ByteArray> {
        val sigs = o["signatures"] as? List<*> ?: emptyList<Any>()
        val out = ArrayList<ByteArray>(sigs.size)
        for (s in sigs) {
            val enc = (s as? String) ?: error("bad signature")
            out += Base64.getUrlDecoder().decode(enc)
        }
        return out
    }

    /** Blinded outputs in the form the wallet expects. */
    private fun wire(messages: List<Output>): List<Map<String, String>> =
        messages.map { mapOf("keyId" to it.keyId, "blinded" to b64url(it.blinded)) }

    /**
     * Gets signatures on blinded outputs for a purchase or refund, proved by its secret.
     * One path for both.
     */
    public suspend fun issue(
        kind: String,
        id: String,
        secret: ByteArray,
        outputs: List<Output>,
    ): List<ByteArray> {
        // Any other kind throws IllegalArgumentException before a request is sent.
        require(kind == "purchase" || kind == "refund")
        val entitlement = mapOf("kind" to kind, "id" to id, "secret" to b64url(secret))
        val reqBody = Json.stringify(mapOf("entitlement" to entitlement, "outputs" to wire(outputs)))
        val resp = wallet.request("POST", "/v1/issue", emptyMap(), reqBody)
        return sigs(Json.parse(ok(resp)).asObject())
    }

    /** Spends inputs and gets signatures on fresh blinded outputs. */
    public suspend fun exchange(inputs: List<Any>, outputs: List<Output>): List<ByteArray> {
        // inputs are handed to Json.stringify as given, so their wire form depends on the caller's
        // objects.
        val body = Json.stringify(mapOf("inputs" to inputs, "outputs" to wire(outputs)))
        val resp = wallet.request("POST", "/v1/exchange", emptyMap(), body)
        return sigs(Json.parse(ok(resp)).asObject())
    }

    /**
     * The current signed key list. The raw body is kept as bytes, because the
     * bytes are what the signature covers.
     */
    public suspend fun keyList(): KeyList {
        val resp = wallet.request("GET", "/v1/keys", emptyMap(), null)
        // The signed text is a JSON string nested inside the envelope, so it is parsed twice: once
        // for the envelope and once for the body itself.
        val envelope = Json.parse(ok(resp)).asObject()
        val body = envelope.string("body")
        val key = Json.parse(body).asObject()
        if (key.string("format") != "spirit-keylist-v1") {
            error("unknown key list")
        }
        // Any key with a class other than "fresh" or "matured" rejects the whole list, not just
        // that key.
        val keys = (key["keys"] as? List<*>) ?: error("missing keys")
        val parsed = ArrayList<KeyInfo>(keys.size)
        for (raw in keys) {
            val obj = raw.asObject()
            val cls = obj.string("class")
            if (cls != "fresh" && cls != "matured") {
                error("bad key class")
            }
            parsed += KeyInfo(
                obj.string("id"),
                cls,
                obj.long("value").toInt(),
                obj.string("period"),
            )
        }
        // Both versions must agree, e.g. envelope 7 with body 7 passes, while envelope 8 with body
        // 7 throws.
        if (key.long("version") != envelope.long("version")) {
            error("key list version mismatch")
        }
        return KeyList(
            version = envelope.long("version"),
            validUntil = key.string("validUntil"),
            keys = parsed,
            body = body.toByteArray(Charsets.UTF_8),
            signature = Base64.getUrlDecoder().decode(envelope.string("signature")),
        )
    }

    /** Raw public keys by ID. */
    @Throws(NoSuchAlgorithmException::class)
    public suspend fun publicKeys(ids: List<String>): Map<String, ByteArray> {
        // One to twenty IDs per call; an empty list or a 21st ID throws IllegalArgumentException.
        require(ids.isNotEmpty() && ids.size <= 20)
        val query = "/v1/keys/public?ids=${ids.joinToString(",")}"
        val resp = wallet.request("GET", query, emptyMap(), null)
        val keys = Json.parse(ok(resp)).asObject()["keys"] as? List<*> ?: emptyList<Any>()
        val result = HashMap<String, ByteArray>()
        for (raw in keys) {
            val obj = raw.asObject()
            // spki is decoded with the standard Base64 alphabet, while the computed ID below uses
            // b64url.
            val spki = Base64.getDecoder().decode(obj.string("spki"))
            val id = obj.string("id")
            // Verify the ID actually IS the key we were given, so a hostile
            // server cannot substitute one of its own.
            val computed = b64url(
                MessageDigest
                    .getInstance("SHA-256")
                    .digest(spki)
            )
            if (computed != id) {
                error("public key does not match its ID")
            }
            // Only keys that pass the hash check are stored, so the map may hold fewer IDs than
            // were asked for.
            result[id] = spki
        }
        return result
    }

    /** Which of the given credit IDs are already spent. */
    public suspend fun spent(spentIds: List<String>): Set<String> {
        // The same 1..20 bound as publicKeys applies.
        require(spentIds.isNotEmpty() && spentIds.size <= 20)
        val resp = wallet.request(
            "POST",
            "/v1/status",
            emptyMap(),
            Json.stringify(mapOf("spentIds" to spentIds)),
        )
        val obj = Json.parse(ok(resp)).asObject()
        val out = ArrayList<String>()
        for (spent in obj["spent"] as? List<*> ?: emptyList<Any>()) {
            // A non-string entry throws ClassCastException. toSet below collapses duplicates.
            out += spent as String
        }
        return out.toSet()
    }

    // --- Cash-out ---

    /** Registers a mobile-money payout recipient, after solving the payout service's puzzles. */
    @Throws(WalletException::class)
    public suspend fun recipient(number: String, network: String): Recipient {
        // A network outside NETWORKS fails before any request is made.
        require(network in NETWORKS)
        val puzzleResp = payouts.request("GET", "/v1/puzzles", emptyMap(), null)
        val challenge = Json.parse(ok(puzzleResp)).asObject()
        val challengeText = challenge.string("challenge")
        // count and bits are narrowed with toInt before the bound check below.
        val count = challenge.long("count").toInt()
        val bits = challenge.long("bits").toInt()
        // Puzzle parameters outside these bounds are refused before any solving.
        require(
            count in 1..64 && bits in 1..28 && challengeText.length <= 200 && !challengeText.contains('"')
        ) { "unreasonable puzzles" }

        // The number is normalised only after the puzzles are fetched and checked. A null result
        // becomes WalletException(400, "invalid_number").
        val digits = normaliseMomo(number)
            ?: throw WalletException(400, "invalid_number")
        // The solved string ties the proof to this recipient, e.g. challenge "c1", network "VOD"
        // and digits d give "c1.VOD:" followed by d.
        val nonces = solvePuzzles("$challengeText.$network:$digits", count, bits)

        val body = Json.stringify(
            mapOf(
                "number" to digits,
                "network" to network,
                "proof" to mapOf("challenge" to challengeText, "nonces" to nonces),
            )
        )
        val resp = payouts.request("POST", "/v1/recipients", emptyMap(), body)
        val obj = Json.parse(ok(resp)).asObject()
        return Recipient(obj.string("recipientCode"), obj.optString("maskedName"))
    }

    /** What the fees take from [amount], and what is actually paid, before committing. */
    public suspend fun quote(amount: Long): Quote {
        val resp = wallet.request(
            "POST",
            "/v1/quote",
            emptyMap(),
            Json.stringify(Collections.singletonMap("amount", amount)),
        )
        val o = Json.parse(ok(resp)).asObject()
        val gross = o.long("gross")
        val paystackFee = o.long("paystackFee")
        val spiritFee = o.long("spiritFee")
        val net = o.long("net")
        val token = o.string("quote")
        // The parts must add up to the gross, and the gross must be the amount
        // asked for, so a wrong sum is caught before any value leaves the app.
        if (gross != net + paystackFee + spiritFee || gross != amount) {
            error("quote does not add up")
        }
        return Quote(gross, paystackFee, spiritFee, net, token)
    }

    /** Redeems credits to cash under a quote, with change outputs and a refund hash. */
    public suspend fun redeem(
        quote: Quote,
        recipientCode: String,
        inputs: List<Any>,
        change: List<Output>,
        refundHash: ByteArray,
        idem: String,
    ): Redemption {
        // change goes through wire like any other outputs. refundHash travels as b64url text.
        val body = Json.stringify(
            mapOf(
                "quote" to quote.token,
                "recipientCode" to recipientCode,
                "inputs" to inputs,
                "change" to wire(change),
                "refundHash" to b64url(refundHash),
                "idem" to idem,
            )
        )
        val resp = wallet.request("POST", "/v1/redemptions", emptyMap(), body)
        val obj = Json.parse(ok(resp)).asObject()
        return Redemption(obj.string("redemptionId"), sigs(obj))
    }

    /** Current state of a redemption. */
    public suspend fun redemptionStatus(id: String): RedemptionStatus {
        // id is inserted into the query string as given.
        val resp = wallet.request("GET", "/v1/redemptions?id=$id", emptyMap(), null)
        val o = Json.parse(ok(resp)).asObject()
        return RedemptionStatus(
            o.string("status"),
            o.long("gross"),
            o.long("net"),
            o.bool("refundIssued"),
        )
    }

    /** Caps, fees, waiting time and payment channels in force. */
    public suspend fun settings(): Settings {
        val resp = wallet.request("GET", "/v1/settings", emptyMap(), null)
        val o = Json.parse(ok(resp)).asObject()
        // Only channels this app knows are offered; mobile money when none remain.
        val channels = (o["paymentChannels"] as? List<*>)
            ?.filterIsInstance<String>()
            ?.filter { it in KNOWN_CHANNELS }
            ?.distinct()
        return Settings(
            o.long("purchaseCap"),
            o.long("purchaseFeeBps"),
            o.long("redemptionCap"),
            o.long("redemptionFeeBps"),
            o.long("transferFee"),
            o.long("waitHours"),
            o.bool("testMode"),
            channels?.takeIf { it.isNotEmpty() } ?: listOf("mobile_money"),
        )
    }

    /** Status of a purchase, proved by its claim. */
    public suspend fun purchaseStatus(id: String, claim: ByteArray): PurchaseStatus {
        // The claim itself is sent as b64url text, unlike createPurchase, which sends only
        // claimHash.
        val resp = wallet.request(
            "POST",
            "/v1/purchases/status",
            emptyMap(),
            Json.stringify(mapOf("id" to id, "claim" to b64url(claim))),
        )
        val o = Json.parse(ok(resp)).asObject()
        return PurchaseStatus(
            o.string("status"),
            o.long("amount"),
            o.bool("issued"),
            o.optString("keyPeriod"),
        )
    }

    /**
     * recipient checks against NETWORKS, and settings filters channels against KNOWN_CHANNELS.
     */
    companion object {
        /** Mobile-money networks a payout recipient may be on. */
        public val NETWORKS: List<String> = listOf("MTN", "VOD", "ATL")

        /** Payment channels this app knows how to offer. */
        public val KNOWN_CHANNELS: Set<String> = setOf("mobile_money", "card")

        /**
         * A Ghanaian mobile-money number as its ten local digits ("024 123 4567", "+233 24 123
         * 4567" and "233241234567" all give "0241234567"), or null when it is not one.
         */
        @JvmStatic
        public fun normaliseMomo(number: String): String? {
            val digits = number.filter { it !in " -.()" }.removePrefix("+")
            val local = when {
                digits.length == 12 && digits.startsWith("233") -> "0" + digits.substring(3)
                digits.length == 9 -> "0$digits"
                else -> digits
            }
            return local.takeIf { Regex("^0[2-5][0-9]{8}$").matches(it) }
        }
    }
}
