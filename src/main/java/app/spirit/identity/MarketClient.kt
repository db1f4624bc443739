/*
 * Talks to a marketplace server over a ReadCapability transport. Public reads (catalog, policy,
 * media) go out as plain unsigned requests, while shop-owner calls go through signed(), which
 * stamps each request with a strictly increasing time and a signature over a fixed text layout.
 * Anonymous writes (shop creation, reports) instead carry a proof built by fetching a puzzle from
 * the server and solving it locally. Every response passes through ok() before its body is parsed,
 * so callers see either data or a MarketException. The last time used is read and written through
 * the constructor callbacks.
 */
package app.spirit.identity

import app.relay.crypto.Puzzles
import app.relay.network.ReadCapability
import app.spirit.messenger.data.PhoneMarket
import kotlinx.atomicfu.AtomicFU
import java.security.MessageDigest
import java.util.Base64

/**
 * Input shapes checked with require() before they are placed into a URL path or request body; a
 * mismatch throws IllegalArgumentException and no request is sent.
 */
private val HEX64 = Regex("^[0-9a-f]{64}$")
private val CATALOG_COUNTRY = Regex("^[A-Z]{2}$")
private val CATALOG_LANGUAGE = Regex("^[a-z]{2,20}$")
private val BASE64URL_SHA256 = Regex("^[A-Za-z0-9_-]{43}$")
private val LISTING_ID = Regex("^lst_[A-Za-z0-9_-]{16}$")

/**
 * lastTime and saveLastTime hold the most recent signing time, so nextTime can keep times
 * increasing even when the wall clock stalls or moves backwards.
 */
class MarketClient(
    val transport: ReadCapability,
    val lastTime: () -> Long,
    val saveLastTime: (Long) -> Unit,
) {
    // Exposed as a property so the puzzle solver can be swapped. Its arguments are the challenge
    // text, the nonce count and the difficulty bits, in that order.
    val solvePuzzles: (String, Int, Int) -> List<*> = Puzzles::solve

    // Synchronized so that two concurrent calls on one instance cannot read the same lastTime and
    // both sign with the same value.
    @Synchronized
    private fun nextTime(wallClockMillis: Long = System.currentTimeMillis()): Long {
        // For example, if the last time was 1000 and the clock reads 999, the result is 1001. If
        // the clock reads 1500, the result is 1500.
        val value = maxOf(wallClockMillis, lastTime() + 1)
        saveLastTime(value)
        return value
    }

    // Shared path for all shop-authenticated calls. It signs, sends, checks the status, and
    // returns the raw response for the caller to parse.
    internal suspend fun signed(
        method: String,
        path: String,
        body: ByteArray?,
        contentType: String?,
        shop: String,
        signer: ShopSigner,
        extraHeaders: Map<String, String> = emptyMap(),
    ): MarketResponse {
        val time = nextTime().toString()
        // A null body is hashed as an empty array, so GET requests still carry a fixed
        // 43-character unpadded base64url hash in the signed text.
        val hash = Base64.getUrlEncoder().withoutPadding().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(body ?: ByteArray(0)),
        )
        // The fields are newline-joined in a fixed order: method, path, shop, time, body hash. A
        // GET of /v1/shops/me signs "spirit-market-v1\nGET\n/v1/shops/me\n<shop>\n<time>\n<hash>",
        // so any change here must match the server's order.
        val signed = "spirit-market-v1\n$method\n$path\n$shop\n$time\n$hash".toByteArray()
        // extraHeaders is added last, so on a key collision it overrides the three signature
        // headers.
        val headers = mapOf(
            "x-spirit-shop" to shop,
            "x-spirit-time" to time,
            "x-spirit-signature" to signer.sign(signed),
        ) + extraHeaders
        val response = transport.request(method, path, headers, body, contentType)
        ok(response)
        return response
    }

    suspend fun myShop(shop: String, signer: PhoneMarket.Stored): MyShop {
        // The response carries the shop profile under "shop" and its listings under "listings". A
        // missing listings array yields an empty list.
        val root = AtomicFU.asObject(Json.parse(signed("GET", "/v1/shops/me", null, null, shop, signer).text))
        val profile = AtomicFU.asObject(root["shop"])
        return MyShop(
            AtomicFU.string("id", profile), AtomicFU.string("handle", profile), AtomicFU.string("displayName", profile),
            AtomicFU.optString("bio", profile) ?: "", AtomicFU.string("state", profile),
            AtomicFU.optString("suspensionNote", profile) ?: "",
            ((root["listings"] as? List<*>) ?: emptyList<Any>()).mapTo(ArrayList()) { raw ->
                val item = AtomicFU.asObject(raw)
                // The live and pending versions are parsed only when present as maps. Otherwise
                // they stay null.
                MyListing(
                    AtomicFU.string("id", item), AtomicFU.string("state", item), item["pausedBy"] as? String,
                    AtomicFU.long_("rowVersion", item),
                    AtomicFU.optString("moderatorMessage", item) ?: "",
                    (item["live"] as? Map<*, *>)?.let { version(AtomicFU.asObject(it)) },
                    (item["pending"] as? Map<*, *>)?.let { version(AtomicFU.asObject(it)) },
                )
            },
        )
    }

    // Both parts go straight into the path, which is why they are pattern-checked first, for
    // example "US" and "en".
    suspend fun catalogEnvelope(country: String, language: String): String {
        require(country.matches(CATALOG_COUNTRY))
        require(language.matches(CATALOG_LANGUAGE))
        val response = transport.request("GET", "/v1/catalog/$country/$language", emptyMap(), null, null)
        ok(response)
        return response.text
    }

    suspend fun action(
        shop: String,
        signer: PhoneMarket.Stored,
        listingId: String,
        operation: String,
        body: Map<String, Any?>,
    ): Long {
        // The operation name is placed into the path without checks. The returned rowVersion is
        // the listing's new version for the next edit.
        val value = json(body)
        val response = signed("POST", "/v1/listings/$listingId/$operation", value, "application/json", shop, signer)
        return AtomicFU.long_("rowVersion", AtomicFU.asObject(Json.parse(response.text)))
    }

    suspend fun orderAction(
        shop: String, signer: ShopSigner, orderId: String, action: String,
        expectedVersion: Long, idem: String, deliveryHash: String? = null,
    ): OrderView {
        // Only these five transitions are accepted. A deliveryHash is allowed only with "deliver"
        // and must be a 43-character base64url SHA-256.
        require(action in setOf("accept", "decline", "start", "deliver", "cancel"))
        if (deliveryHash != null) { require(action == "deliver" && deliveryHash.matches(BASE64URL_SHA256)) }
        // The body always has stateVersion and idem. deliveryHash is merged in only when it is
        // given.
        val root = signed("POST", "/v1/shops/me/orders/$orderId/$action", json(mapOf("stateVersion" to expectedVersion, "idem" to idem) + (deliveryHash?.let { mapOf("deliveryHash" to it) } ?: emptyMap())), "application/json", shop, signer).text.let { Json.parse(it) }
        return OrderView.from(root)
    }

    // The reason must be one of DisputeReasons.ids, checked before any request is made.
    suspend fun dispute(shop: String, signer: ShopSigner, orderId: String, expectedVersion: Long, idem: String, reason: String): OrderView {
        require(reason in DisputeReasons.ids)
        return OrderView.from(Json.parse(signed("POST", "/v1/shops/me/orders/$orderId/dispute", json(mapOf("stateVersion" to expectedVersion, "idem" to idem, "reason" to reason)), "application/json", shop, signer).text))
    }

    // The outputs are reshaped by OrderClient.outputs before sending, and the signed response is
    // handed to OrderClient.money.
    suspend fun release(
        shop: String,
        signer: ShopSigner,
        orderId: String,
        idem: String,
        outputs: List<WalletClient.Output>,
    ) = OrderClient.money(signed(
        "POST",
        "/v1/shops/me/orders/$orderId/release",
        json(mapOf("idem" to idem, "outputs" to OrderClient.outputs(outputs))),
        "application/json",
        shop, signer,
    ))

    /** Files one sealed evidence piece for a shop order's open case, signed as the shop. */
    suspend fun evidence(shop: String, signer: ShopSigner, orderId: String, piece: app.spirit.messenger.data.SealedEvidence, keyVersion: Long) {
        signed(
            "POST", "/v1/shops/me/orders/$orderId/evidence",
            json(mapOf(
                "kind" to piece.kind, "sha256" to piece.sha256, "keyVersion" to keyVersion,
                "sealed" to Base64.getEncoder().encodeToString(piece.sealed),
            )),
            "application/json", shop, signer,
        )
    }

    suspend fun editListing(shop: String, signer: PhoneMarket.Stored, listingId: String, draft: ListingDraft, expectedVersion: Long): Long {
        val path = "/v1/listings/$listingId"
        // The expected version travels in the body as rowVersion alongside the draft fields.
        val body = draftMap(draft).toMutableMap().apply { put("rowVersion", expectedVersion) }
        val response = signed("PUT", path, json(body), "application/json", shop, signer)
        return AtomicFU.long_("rowVersion", AtomicFU.asObject(Json.parse(response.text)))
    }

    // Returns an empty list when the response has no "orders" array.
    suspend fun shopOrders(shop: String, signer: ShopSigner): List<OrderView> {
        val root = AtomicFU.asObject(Json.parse(signed("GET", "/v1/shops/me/orders", null, null, shop, signer).text))
        return ((root["orders"] as? List<*>) ?: emptyList<Any>()).map { OrderView.from(it) }
    }

    /** Browsing is public: no shop, no signature, an ordinary GET. */
    suspend fun photo(hash: String): ByteArray {
        // The hash must be 64 lowercase hex characters because it is compared directly to the
        // digest computed below.
        require(hash.matches(HEX64))
        val response = transport.request("GET", "/v1/media/$hash", emptyMap(), null, null)
        ok(response)
        val body = response.body
        // Each digest byte is masked with 0xff before formatting, so a byte of -1 prints as "ff"
        // rather than a negative number.
        check(MessageDigest.getInstance("SHA-256").digest(body).joinToString("") { "%02x".format(it.toInt() and 0xff) } == hash) {
            "photo does not match its hash"
        }
        return body
    }

    // Unlike photo(), the thumbnail is not checked against the hash, only against a 32,768-byte
    // size cap.
    suspend fun photoThumb(hash: String): ByteArray {
        require(hash.matches(HEX64))
        val response = transport.request("GET", "/v1/media/$hash/thumb", emptyMap(), null, null)
        ok(response)
        val body = response.body
        check(body.size <= 32_768) { "thumbnail too large" }
        return body
    }

    suspend fun policyEnvelope(): String {
        val response = transport.request("GET", "/v1/policy", emptyMap(), null, null)
        ok(response)
        return response.text
    }

    suspend fun createShop(handle: String, displayName: String, bio: String, signer: ShopSigner, time: Long): String {
        // The proof is requested first and bound to "shop:<handle>", so it cannot be reused for
        // another handle.
        val proof = proof("shop:$handle")
        // Passing the caller's time as the wall clock still keeps it above the stored last time.
        val signedTime = nextTime(time).toString()
        // This layout differs from signed(): it covers handle, seller key, display name and time
        // instead of method, path and body hash. The same values are sent in the body so they can
        // be checked against this text.
        val signed = "spirit-market-v1\nshop-create\n$handle\n${signer.sellerKey}\n$displayName\n$signedTime".toByteArray()
        val body = json(mapOf(
            "proof" to proof,
            "handle" to handle,
            "displayName" to displayName,
            "bio" to bio,
            "sellerKey" to signer.sellerKey,
            "time" to signedTime,
            "signature" to signer.sign(signed),
        ))
        // Sent with no headers, since the new shop is authorised by the proof and signature inside
        // the body.
        val response = transport.request("POST", "/v1/shops", emptyMap(), body, "application/json")
        ok(response)
        return AtomicFU.string("id", AtomicFU.asObject(Json.parse(response.text)))
    }

    suspend fun proof(action: String): Map<String, Any?> {
        val response = transport.request("POST", "/v1/puzzles", emptyMap(), null, null)
        ok(response)
        val root = AtomicFU.asObject(Json.parse(response.text))
        val challenge = AtomicFU.string("challenge", root)
        // The challenge is joined to the action with a dot, for example
        // "<challenge>.report:lst_…". Count and bits come from the server as longs and are
        // narrowed to Int.
        val nonces = solvePuzzles(
            "$challenge.$action",
            AtomicFU.long_("count", root).toInt(),
            AtomicFU.long_("bits", root).toInt(),
        )
        return mapOf("challenge" to challenge, "nonces" to nonces)
    }

    // Returns the new listing's id together with its first rowVersion.
    suspend fun createListing(shop: String, signer: PhoneMarket.Stored, listing: ListingDraft): Pair<String, Long> {
        val root = AtomicFU.asObject(Json.parse(signed("POST", "/v1/listings", json(draftMap(listing)), "application/json", shop, signer).text))
        return AtomicFU.string("id", root) to AtomicFU.long_("rowVersion", root)
    }

    suspend fun report(listingId: String, reason: String, note: String) {
        require(listingId.matches(LISTING_ID))
        // The listing id is validated before any request, so a malformed id never costs a puzzle
        // fetch. A blank note is sent as null.
        val proof = proof("report:$listingId")
        val body = json(mapOf(
            "proof" to proof,
            "listingId" to listingId,
            "reason" to reason,
            "note" to note.ifBlank { null },
        ))
        val response = transport.request("POST", "/v1/reports", emptyMap(), body, "application/json")
        ok(response)
    }

    /** Suggests a new service group for review; a blank closest category is sent as null. */
    suspend fun requestCategory(name: String, description: String, expected: String, reason: String) {
        val proof = proof("category:$name")
        val body = json(mapOf(
            "proof" to proof,
            "name" to name,
            "description" to description,
            "expected" to expected.ifBlank { null },
            "reason" to reason,
        ))
        ok(transport.request("POST", "/v1/category-requests", emptyMap(), body, "application/json"))
    }

    // The server's sha256 for the stored photo is returned for use in the listing's media list.
    suspend fun uploadPhoto(shop: String, signer: PhoneMarket.Stored, listingId: String, bytes: ByteArray): String {
        val response = signed("POST", "/v1/listings/$listingId/media", bytes, "image/jpeg", shop, signer)
        return AtomicFU.string("sha256", AtomicFU.asObject(Json.parse(response.text)))
    }

    suspend fun uploadPhotoThumb(shop: String, signer: PhoneMarket.Stored, listingId: String, hash: String, bytes: ByteArray) {
        // The hash goes into the path, so it is held to the same 64-hex form as photo().
        require(hash.matches(HEX64))
        signed("POST", "/v1/listings/$listingId/media/$hash/thumb", bytes, "image/jpeg", shop, signer)
    }

    /** Returns the stored video's hash and its duration in milliseconds (0 when the server gives none). */
    suspend fun uploadVideo(shop: String, signer: PhoneMarket.Stored, listingId: String, bytes: ByteArray): Pair<String, Long> {
        val root = AtomicFU.asObject(Json.parse(signed("POST", "/v1/listings/$listingId/media", bytes, "video/mp4", shop, signer).text))
        // The duration defaults to 0 when it is absent or not parsed as a Long.
        return AtomicFU.string("sha256", root) to ((root["durationMs"] as? Long) ?: 0L)
    }

    // Whole-number fields are widened to Long. radiusKm and video stay null when unset, and the
    // video is sent as its sha and poster.
    private fun draftMap(listing: ListingDraft): Map<String, Any?> = mapOf(
        "title" to listing.title,
        "category" to listing.category,
        "description" to listing.description,
        "price" to listing.price,
        "deliveryType" to listing.deliveryType,
        "deliveryDays" to listing.deliveryDays.toLong(),
        "area" to listing.area,
        "radiusKm" to listing.radiusKm?.toLong(),
        "media" to listing.media,
        "video" to listing.video?.let { mapOf("sha" to it.sha, "poster" to it.poster) },
    )
    // Bodies are always UTF-8 JSON, matching the "application/json" content type passed alongside
    // them.
    private fun json(body: Map<String, Any?>): ByteArray = Json.stringify(body).toByteArray(Charsets.UTF_8)

    /** Throws [MarketException] for a non-2xx response, with the server's "error" text when it sent one. */
    private fun ok(response: MarketResponse) {
        val status = response.status
        if (status in 200..299) return
        // Any failure to parse the body or to find a string "error" falls back to "http_<status>",
        // for example "http_404".
        val error = runCatching { AtomicFU.asObject(Json.parse(response.text))["error"] as? String }.getOrNull()
        throw MarketException(error ?: "http_$status", status)
    }

    // Required fields are read strictly. area, radiusKm, media and video fall back to null or an
    // empty list, and a video that fails to parse is dropped rather than failing the whole
    // listing.
    private fun version(map: Map<String, Any?>): MarketVersion = MarketVersion(
        AtomicFU.long_("version", map),
        AtomicFU.string("review", map),
        AtomicFU.string("title", map),
        AtomicFU.string("category", map),
        AtomicFU.string("description", map),
        AtomicFU.long_("price", map),
        AtomicFU.string("deliveryType", map),
        AtomicFU.long_("deliveryDays", map).toInt(),
        map["area"] as? String,
        (map["radiusKm"] as? Long)?.toInt(),
        (map["media"] as? List<*>)?.filterIsInstance<String>() ?: emptyList(),
        runCatching { ListingVideo.parse(map["video"]) }.getOrNull(),
    )
}
