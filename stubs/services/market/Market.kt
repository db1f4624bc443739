// Local replacement of the market service with its orders and disputes (stands in for the remote
// market server): shops created with a puzzle and a seller-key signature, listings with versions,
// media by SHA-256 (an uploaded MP4's length read from its boxes, answered with it and in a
// listing's video), a catalogue and a policy (groups, categories, areas, limits, order timing and
// the dispute rules with a support key) signed with an Ed25519 root key made at start, shop
// chat bundles, orders paid and settled in wallet vouchers, disputes, review tokens (blind-signed)
// and reviews, reports, search demand. Shop calls are signed by the seller key, order calls by the order key:
// Ed25519 over `spirit-market-v1\nMETHOD\nPATH\n<shop or order>\nTIME\n<body hash>`.
package stubs.services

import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.Signature

class Market(private val puzzles: Puzzles, private val wallet: Wallet) : Service("market") {
    private val root = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /** The catalogue and policy signing key, raw 32 bytes in standard base64: `AppConfig.marketRootKey`. */
    val rootKey: String = B64.std(root.public.encoded.copyOfRange(12, 44))
    /** The audience the signed bundles name: `AppConfig.marketAudience`. */
    val audience = "local-market"
    private val reviewKey = TicketKey("reviews")
    /** Spirit Support's X25519 key, which dispute evidence is sealed to (the policy's dispute.supportPublicKey). */
    private val support = KeyPairGenerator.getInstance("X25519").generateKeyPair()

    class Shop(val id: String, val handle: String, val displayName: String, val bio: String, val sellerKey: String) {
        var lastTime = 0L
        var chat: Map<String, Any?>? = null
    }

    class Listing(val id: String, val shop: String, var version: Map<String, Any?>) {
        var rowVersion = 1L
        var state = "PUBLISHED"
    }

    class Order(val id: String, val shop: String, val listing: Listing, val price: Long, val orderKey: String, val curve: String, val refundHash: String) {
        var state = "AWAITING_PAYMENT"
        var stateVersion = 1L
        var reserve = "none"
        var dispute: Map<String, Any?>? = null
        var deliveryHash: String? = null
        var reviewIssued = false
        val events = ArrayList<Map<String, Any?>>()
        val replies = HashMap<String, String>()
    }

    private val shops = HashMap<String, Shop>()
    private val listings = HashMap<String, Listing>()
    private val orders = HashMap<String, Order>()
    /** What people searched for, as the app reports it (demand), with how often. */
    val demand = HashMap<String, Int>()
    private val media = HashMap<String, ByteArray>()
    private val thumbs = HashMap<String, ByteArray>()
    private val reviews = HashMap<String, ArrayList<Map<String, Any?>>>()
    val reports = ArrayList<Map<String, Any?>>()
    /** Each disputed order's sealed evidence pieces (kind, sha256, sealed bytes), as Spirit Support would receive them. */
    val evidence = HashMap<String, ArrayList<Map<String, Any?>>>()
    /** Suggested new service groups, kept for review. */
    val categoryRequests = ArrayList<Map<String, Any?>>()
    private var sequence = 0L

    /** The market's fee, taken from the seller's payout (the buyer pays the price), rounded up to whole 100s so that vouchers can pay it. */
    private fun fee(price: Long) = (price * FEE_BPS + 999_999) / 1_000_000 * 100

    private fun shop(c: Call): Shop {
        val shop = shops[c.header("x-spirit-shop")] ?: fail(401, "unknown_shop")
        val time = c.header("x-spirit-time")?.toLongOrNull() ?: fail(401, "unsigned")
        val canonical = "spirit-market-v1\n${c.method}\n${c.path}\n${shop.id}\n$time\n${B64.url(sha256(c.bytes))}"
        if (!ed25519Verify(shop.sellerKey, canonical.toByteArray(), c.header("x-spirit-signature"))) fail(401, "bad_signature")
        if (time <= shop.lastTime) fail(401, "stale_time")
        shop.lastTime = time
        return shop
    }

    /** The order named in the path, checked against the order key's signature (hex or base64url body hash). */
    private fun order(c: Call): Order {
        val order = orders[c.params[0]] ?: fail(404, "not_found")
        val time = c.header("x-spirit-time") ?: fail(401, "unsigned")
        if (c.header("x-spirit-order") != order.id) fail(401, "bad_order")
        val signed = listOf(B64.url(sha256(c.bytes)), hex(sha256(c.bytes))).any { hash ->
            ed25519Verify(order.orderKey, "spirit-market-v1\n${c.method}\n${c.path}\n${order.id}\n$time\n$hash".toByteArray(), c.header("x-spirit-signature"))
        }
        if (!signed) fail(401, "bad_signature")
        return order
    }

    private fun shopOrder(c: Call): Order =
        (orders[c.params[0]] ?: fail(404, "not_found")).also { if (it.shop != shop(c).id) fail(404, "not_found") }

    private fun view(o: Order): Map<String, Any?> = mapOf(
        "id" to o.id, "shopId" to o.shop, "listingId" to o.listing.id, "listingVersion" to o.listing.version["version"],
        "price" to o.price, "fee" to fee(o.price), "currency" to "GHS", "state" to o.state, "stateVersion" to o.stateVersion,
        "reserve" to o.reserve, "payoutCls" to "fresh", "payoutPeriod" to wallet.today(), "events" to o.events,
        "orderCurve" to o.curve, "dispute" to o.dispute,
    ) + when (o.state) {
        "FUNDS_RESERVED" -> mapOf("acceptBy" to (o.events.last()["at"] as Long) + 2 * DAY)
        "DELIVERED" -> mapOf("autoCompleteAt" to (o.events.last()["at"] as Long) + 7 * DAY)
        "COMPLETED" -> mapOf("holdUntil" to (o.events.last()["at"] as Long))
        else -> emptyMap()
    }

    /** Moves [o] from one of [from] to [to] when [version] is current; the same idem answers as before. */
    private fun step(c: Call, o: Order, actor: String, type: String, from: Set<String>, to: String?, extra: (Order) -> Unit = {}): String {
        val idem = c.body.str("idem")
        o.replies[idem]?.let { return it }
        if (c.body.opt("stateVersion") != null && c.body.long("stateVersion") != o.stateVersion) fail(409, "stale_state")
        if (o.state !in from) fail(409, "bad_state")
        extra(o)
        if (to != null) o.state = to
        o.stateVersion++
        o.events += mapOf("seq" to o.events.size.toLong() + 1, "type" to type, "actor" to actor, "at" to System.currentTimeMillis())
        return Json.write(view(o)).also { o.replies[idem] = it }
    }

    /** A [step] that moves vouchers: [pay] signs outputs; the reply carries the order and the signatures. */
    private fun moneyStep(c: Call, o: Order, actor: String, type: String, from: Set<String>, to: String?, pay: (Order) -> List<String>): String {
        val idem = c.body.str("idem")
        o.replies[idem]?.let { return it }
        var signatures = emptyList<String>()
        step(c, o, actor, type, from, to) { signatures = synchronized(wallet) { pay(it) } }
        return Json.write(mapOf("order" to view(o), "signatures" to signatures)).also { o.replies[idem] = it }
    }

    private fun envelope(kind: String, id: String, data: Map<String, Any?>): String {
        val payload = Json.write(mapOf("kind" to kind, "id" to id, "sequence" to ++sequence, "expiresMs" to System.currentTimeMillis() + DAY, "audience" to audience, "data" to data))
        val signature = Signature.getInstance("Ed25519").run { initSign(root.private); update(payload.toByteArray()); sign() }
        return Json.write(mapOf("payload" to payload, "signature" to B64.std(signature)))
    }

    private fun draft(o: Obj, version: Long): Map<String, Any?> {
        val price = o.long("price")
        if (o.str("title").isBlank() || price <= 0 || price % 100 != 0L) fail(400, "invalid_listing")
        return mapOf(
            "version" to version, "review" to "APPROVED", "title" to o.str("title"), "category" to o.str("category"),
            "description" to o.str("description"), "price" to price, "deliveryType" to o.str("deliveryType"),
            "deliveryDays" to o.long("deliveryDays"), "area" to o.optStr("area"), "radiusKm" to o.opt("radiusKm"),
            "media" to ((o.opt("media") as? List<*>) ?: emptyList<Any>()),
            // The listing's video carries its length, read from the clip stored under its sha.
            "video" to o.opt("video").let { v -> if (v is Map<*, *>) v + ("durationMs" to (v["sha"] as? String)?.let(media::get)?.let(::videoLength)) else v },
        )
    }

    private fun myListing(l: Listing) = mapOf("id" to l.id, "state" to l.state, "pausedBy" to "seller".takeIf { l.state == "PAUSED" }, "rowVersion" to l.rowVersion, "live" to l.version)

    init {
        on("POST", "/v1/puzzles") { c -> c.json(200, puzzles.issue("market")) }
        on("POST", "/v1/shops") { c ->
            val b = c.body
            val handle = b.str("handle")
            puzzles.check("market", b.opt("proof"), "shop:$handle")
            val signed = "spirit-market-v1\nshop-create\n$handle\n${b.str("sellerKey")}\n${b.str("displayName")}\n${b.str("time")}"
            if (!ed25519Verify(b.str("sellerKey"), signed.toByteArray(), b.str("signature"))) fail(400, "bad_signature")
            if (!Regex("^[a-z0-9_]{3,30}$").matches(handle)) fail(400, "invalid_handle")
            if (shops.values.any { it.handle == handle }) fail(409, "handle_taken")
            val shop = Shop("shop_" + randomId(16).take(22), handle, b.str("displayName"), b.optStr("bio") ?: "", b.str("sellerKey"))
            shop.lastTime = b.str("time").toLong()
            shops[shop.id] = shop
            c.json(201, "id" to shop.id)
        }
        on("GET", "/v1/shops/me") { c ->
            val s = shop(c)
            val profile = mapOf("id" to s.id, "handle" to s.handle, "displayName" to s.displayName, "bio" to s.bio, "state" to "ACTIVE")
            c.json(200, "shop" to profile, "listings" to listings.values.filter { it.shop == s.id }.map(::myListing))
        }
        on("PUT", "/v1/shops/me/chat") { c ->
            val s = shop(c)
            val bundle = c.body.str("bundle")
            val signed = "spirit-market-chat-v1\u0000".toByteArray() + bundle.toByteArray()
            if (!ed25519Verify(s.sellerKey, signed, c.body.str("signature"))) fail(400, "bad_signature")
            s.chat = mapOf("bundle" to bundle, "signature" to c.body.str("signature"))
        }
        // The published bundle goes out whole, signature included, as the "bundle" text the buyer checks.
        on("GET", "/v1/shops/{id}/chat") { c -> c.json(200, "bundle" to Json.write((shops[c.params[0]] ?: fail(404, "not_found")).chat ?: fail(404, "not_found"))) }
        on("POST", "/v1/listings") { c ->
            val s = shop(c)
            val l = Listing("lst_" + randomId(12).take(16), s.id, draft(c.body, 1))
            listings[l.id] = l
            c.json(201, "id" to l.id, "rowVersion" to l.rowVersion)
        }
        on("PUT", "/v1/listings/{id}") { c ->
            val s = shop(c)
            val l = listings[c.params[0]]?.takeIf { it.shop == s.id } ?: fail(404, "not_found")
            if (c.body.long("rowVersion") != l.rowVersion) fail(409, "stale_version")
            l.version = draft(c.body, (l.version["version"] as Long) + 1)
            c.json(200, "rowVersion" to ++l.rowVersion)
        }
        on("POST", "/v1/listings/{id}/media") { c ->
            val s = shop(c)
            listings[c.params[0]]?.takeIf { it.shop == s.id } ?: fail(404, "not_found")
            val hash = hex(sha256(c.bytes))
            media[hash] = c.bytes
            c.json(201, "sha256" to hash, "durationMs" to videoLength(c.bytes))
        }
        on("POST", "/v1/listings/{id}/media/{hash}/thumb") { c ->
            shop(c)
            if (!media.containsKey(c.params[1])) fail(404, "not_found")
            if (c.bytes.size > 32_768) fail(413, "too_large")
            thumbs[c.params[1]] = c.bytes
        }
        on("POST", "/v1/listings/{id}/{op}") { c ->
            val s = shop(c)
            val l = listings[c.params[0]]?.takeIf { it.shop == s.id } ?: fail(404, "not_found")
            if (c.body.opt("rowVersion") != null && c.body.long("rowVersion") != l.rowVersion) fail(409, "stale_version")
            l.state = when (c.params[1]) { "pause" -> "PAUSED"; "resume", "submit" -> "PUBLISHED"; "archive" -> "ARCHIVED"; "delete" -> "DELETED"; else -> fail(400, "unknown_op") }
            c.json(200, "rowVersion" to ++l.rowVersion)
        }
        on("GET", "/v1/media/{hash}") { c -> c.reply(200, media[c.params[0]] ?: fail(404, "not_found"), "application/octet-stream") }
        on("GET", "/v1/media/{hash}/thumb") { c -> c.reply(200, thumbs[c.params[0]] ?: fail(404, "not_found"), "image/jpeg") }
        on("GET", "/v1/catalog/{cc}/{lang}") { c ->
            val live = listings.values.filter { it.state == "PUBLISHED" && shops.containsKey(it.shop) }
            val data = mapOf("country" to c.params[0], "language" to c.params[1], "listings" to live.map { l ->
                shops.getValue(l.shop).let { s -> l.version + mapOf("id" to l.id, "shopId" to l.shop, "shopName" to s.displayName,
                    "shopHandle" to s.handle, "chatKey" to s.sellerKey.takeIf { s.chat != null }) }
            })
            c.jsonText(200, envelope("catalog", "${c.params[0]}/${c.params[1]}", data))
        }
        on("GET", "/v1/policy") { c ->
            val data = mapOf(
                "currency" to "GHS", "feeBps" to FEE_BPS, "acceptHours" to 48L, "autoCompleteDays" to 7L, "reviewKey" to reviewKey.spkiBase64,
                "groups" to listOf(mapOf("id" to "home", "name" to "Home and repairs")),
                "categories" to listOf(
                    mapOf("id" to "tailoring", "name" to "Tailoring", "description" to "Clothes made to measure", "group" to "home", "state" to "OPEN", "newListings" to true, "policyMessage" to ""),
                    mapOf("id" to "hair", "parent" to "tailoring", "name" to "Hair", "group" to "home", "state" to "RESTRICTED", "newListings" to false, "policyMessage" to "", "minPrice" to 1_000L),
                ),
                "areas" to listOf(mapOf("id" to "accra", "name" to "Accra", "region" to "Greater Accra")),
                "radiiKm" to listOf(5L, 10L, 25L),
                "reasons" to listOf(mapOf("id" to "scam", "label" to "Looks like a scam")),
                "limits" to mapOf("maxPhotos" to 6L, "titleMin" to 3L, "titleMax" to 80L, "descriptionMin" to 10L, "descriptionMax" to 2000L,
                    "priceMin" to 100L, "priceMax" to 10_000_000L, "deliveryDaysMax" to 60L, "reportNoteMax" to 500L),
                "orders" to mapOf("unpaidMinutes" to 60L, "acceptMinutes" to 48 * 60L, "autoCompleteMinutes" to 7 * 24 * 60L, "holdMinutes" to 24 * 60L, "feeBps" to FEE_BPS),
                "dispute" to mapOf("deadlineDays" to 3L, "maxItems" to 10L, "maxItemBytes" to 5_000_000L, "supportKeyVersion" to 1L,
                    "supportPublicKey" to B64.std(support.public.encoded.takeLast(32).toByteArray())),
            )
            c.jsonText(200, envelope("policy", "policy", data))
        }
        on("POST", "/v1/demand") { c ->
            val query = c.body.str("query").trim().lowercase()
            if (query.isEmpty() || query.length > 200) fail(400, "bad_query")
            demand.merge(query, 1, Int::plus)
        }
        on("POST", "/v1/reports") { c ->
            val listingId = c.body.str("listingId")
            puzzles.check("market", c.body.opt("proof"), "report:$listingId")
            if (!listings.containsKey(listingId)) fail(404, "not_found")
            reports += mapOf("listingId" to listingId, "reason" to c.body.str("reason"), "note" to c.body.optStr("note"))
        }
        on("POST", "/v1/category-requests") { c ->
            val name = c.body.str("name")
            puzzles.check("market", c.body.opt("proof"), "category:$name")
            if (name.length < 3 || c.body.str("description").length < 10 || c.body.str("reason").length < 10) fail(400, "invalid")
            categoryRequests += mapOf("name" to name, "description" to c.body.str("description"),
                "expected" to c.body.optStr("expected"), "reason" to c.body.str("reason"))
        }
        on("POST", "/v1/orders") { c ->
            val b = c.body
            val key = b.str("orderKey")
            puzzles.check("market", b.opt("proof"), "order:$key")
            val l = listings[b.str("listingId")]?.takeIf { it.state == "PUBLISHED" } ?: fail(404, "not_found")
            val signed = "spirit-market-v1\norder-create\n${l.id}\n${b.long("listingVersion")}\n${b.long("price")}\n$key\n${b.str("orderCurve")}\n${b.str("refundHash")}\n${b.str("time")}"
            if (!ed25519Verify(key, signed.toByteArray(), b.str("signature"))) fail(400, "bad_signature")
            if (b.long("listingVersion") != l.version["version"]) fail(409, "listing_changed")
            if (b.long("price") != l.version["price"]) fail(409, "price_changed")
            // The order's id follows from its chat key, as the buyer's phone derives it.
            val id = "ord_" + B64.url(sha256("spirit-market-order-v1${b.str("orderCurve")}".toByteArray())).take(22)
            if (orders.containsKey(id)) fail(409, "order_exists")
            val o = Order(id, l.shop, l, b.long("price"), key, b.str("orderCurve"), b.str("refundHash"))
            o.events += mapOf("seq" to 1L, "type" to "created", "actor" to "buyer", "at" to System.currentTimeMillis())
            orders[o.id] = o
            c.json(201, view(o))
        }
        on("GET", "/v1/orders/{id}") { c -> c.json(200, view(order(c))) }
        on("POST", "/v1/orders/{id}/pay") { c ->
            val o = order(c)
            c.jsonText(200, moneyStep(c, o, "buyer", "paid", setOf("AWAITING_PAYMENT"), "FUNDS_RESERVED") {
                wallet.settle(c.body.list("inputs"), false, c.body.list("change"), null) { keys -> keys.sumOf { k -> k.value.toLong() } - o.price }
                    .also { _ -> it.reserve = "reserved" }
            })
        }
        on("POST", "/v1/orders/{id}/{action}") { c ->
            val o = order(c)
            val reply = when (c.params[1]) {
                "cancel" -> step(c, o, "buyer", "cancelled", setOf("AWAITING_PAYMENT", "FUNDS_RESERVED"), "CANCELLED")
                "accept-delivery" -> step(c, o, "buyer", "completed", setOf("DELIVERED"), "COMPLETED")
                "revision" -> step(c, o, "buyer", "revision_requested", setOf("DELIVERED"), "REVISION_REQUESTED")
                "dispute" -> dispute(c, o, "buyer")
                "evidence" -> evidence(c, o)
                "review-token" -> {
                    if (o.state != "COMPLETED" && o.dispute?.get("decision") != "RELEASE") fail(409, "bad_state")
                    if (o.reviewIssued) fail(409, "already_issued")
                    o.reviewIssued = true
                    return@on c.json(200, "signature" to B64.std(reviewKey.blindSign(B64.any(c.body.str("blinded")))))
                }
                "return" -> {
                    if (!same(B64.url(sha256(B64.any(c.body.str("refundSecret")))), B64.url(B64.any(o.refundHash)))) fail(403, "bad_secret")
                    moneyStep(c, o, "buyer", "returned", setOf("CANCELLED", "DECLINED"), null) {
                        if (it.reserve != "reserved") fail(409, "nothing_reserved")
                        wallet.signOutputs(c.body.list("outputs"), o.price).also { _ -> it.reserve = "returned" }
                    }
                }
                else -> fail(404, "no_route")
            }
            c.jsonText(200, reply)
        }
        on("GET", "/v1/shops/me/orders") { c ->
            val s = shop(c)
            c.json(200, "orders" to orders.values.filter { it.shop == s.id }.map(::view))
        }
        on("POST", "/v1/shops/me/orders/{id}/{action}") { c ->
            val o = shopOrder(c)
            val reply = when (c.params[1]) {
                "accept" -> step(c, o, "seller", "accepted", setOf("FUNDS_RESERVED"), "SELLER_ACCEPTED")
                "decline" -> step(c, o, "seller", "declined", setOf("FUNDS_RESERVED"), "DECLINED")
                "start" -> step(c, o, "seller", "started", setOf("SELLER_ACCEPTED"), "IN_PROGRESS")
                "deliver" -> step(c, o, "seller", "delivered", setOf("IN_PROGRESS", "REVISION_REQUESTED"), "DELIVERED") { it.deliveryHash = c.body.optStr("deliveryHash") }
                "cancel" -> step(c, o, "seller", "cancelled", setOf("FUNDS_RESERVED", "SELLER_ACCEPTED", "IN_PROGRESS"), "CANCELLED")
                "dispute" -> dispute(c, o, "seller")
                "evidence" -> evidence(c, o)
                "release" -> moneyStep(c, o, "seller", "released", setOf("COMPLETED"), null) {
                    if (it.reserve != "reserved" || it.dispute?.get("state") == "OPEN") fail(409, "nothing_to_release")
                    wallet.signOutputs(c.body.list("outputs"), o.price - fee(o.price)).also { _ -> it.reserve = "released" }
                }
                else -> fail(404, "no_route")
            }
            c.jsonText(200, reply)
        }
        on("POST", "/v1/reviews") { c ->
            val b = c.body
            val listingId = b.str("listingId")
            puzzles.check("market", b.opt("proof"), "review:$listingId")
            if (b.str("keyId") != reviewKey.keyId) fail(400, "unknown_key")
            val token = B64.any(b.str("token"))
            if (!reviewKey.verify(token)) fail(403, "bad_token")
            if (b.long("rating") !in 1..5 || b.str("text").length > 500) fail(400, "invalid_review")
            if (!reviewKey.spend(token)) fail(409, "token_used")
            reviews.getOrPut(listingId) { ArrayList() } +=
                mapOf("id" to randomId(8), "rating" to b.long("rating"), "text" to b.str("text"), "day" to System.currentTimeMillis() / DAY)
        }
        on("GET", "/v1/listings/{id}/reviews") { c ->
            val list = reviews[c.params[0]] ?: emptyList()
            val rating = mapOf("count" to list.size.toLong(), "average" to if (list.isEmpty()) 0.0 else list.map { it["rating"] as Long }.average())
            c.json(200, "rating" to rating, "reviews" to list)
        }
    }

    private fun dispute(c: Call, o: Order, actor: String): String {
        if (o.dispute != null) fail(409, "already_disputed")
        return step(c, o, actor, "disputed", setOf("SELLER_ACCEPTED", "IN_PROGRESS", "DELIVERED", "REVISION_REQUESTED", "COMPLETED"), null) {
            if (it.reserve != "reserved") fail(409, "nothing_reserved")
            it.dispute = mapOf("state" to "OPEN", "deadline" to System.currentTimeMillis() + 3 * DAY, "reason" to c.body.str("reason"), "id" to "dsp_" + randomId(12), "openedBy" to actor)
        }
    }

    /** Takes one sealed piece for [o]'s open case: sealed to the current support key, its hash over the sealed bytes. */
    private fun evidence(c: Call, o: Order): String {
        if (o.dispute?.get("state") != "OPEN") fail(409, "no_open_case")
        val b = c.body
        if (b.long("keyVersion") != 1L) fail(409, "stale_key")
        if (b.str("kind") !in setOf("item", "manifest")) fail(400, "bad_kind")
        val sealed = B64.any(b.str("sealed"))
        if (sealed.size > 5_000_000 + 1_000) fail(413, "too_large")
        if (hex(sha256(sealed)) != b.str("sha256")) fail(400, "bad_hash")
        val pieces = evidence.getOrPut(o.id) { ArrayList() }
        if (pieces.size >= 10) fail(409, "too_many_items")
        pieces += mapOf("kind" to b.str("kind"), "sha256" to b.str("sha256"), "sealed" to sealed)
        return Json.write(mapOf("received" to pieces.size.toLong()))
    }

    /** An MP4's length in milliseconds from its moov box's mvhd (timescale and duration); null for any other upload. */
    private fun videoLength(bytes: ByteArray): Long? {
        val data = ByteBuffer.wrap(bytes)
        // The body of the first box of [type] among the boxes from [from] to [to] (a 64-bit size after a size of 1; 0 runs to the end).
        fun box(type: String, from: Int, to: Int): IntRange? {
            var at = from
            while (at + 8 <= to) {
                val small = data.getInt(at).toLong() and 0xffffffffL
                val header = if (small == 1L) 16 else 8
                val size = when (small) { 0L -> (to - at).toLong(); 1L -> if (at + 16 <= to) data.getLong(at + 8) else return null; else -> small }
                if (size < header || size > to - at) return null
                if (String(bytes, at + 4, 4, Charsets.ISO_8859_1) == type) return at + header until at + size.toInt()
                at += size.toInt()
            }
            return null
        }
        val moov = box("moov", 0, bytes.size) ?: return null
        val mvhd = box("mvhd", moov.first, moov.last + 1) ?: return null
        // Version 1 has 64-bit creation and modification times and duration; version 0 32-bit ones.
        val long = bytes[mvhd.first].toInt() == 1
        if (mvhd.last + 1 - mvhd.first < if (long) 32 else 20) return null
        val scale = data.getInt(mvhd.first + if (long) 20 else 12).toLong() and 0xffffffffL
        val length = if (long) data.getLong(mvhd.first + 24) else data.getInt(mvhd.first + 16).toLong() and 0xffffffffL
        return if (scale == 0L) null else length * 1000 / scale
    }

    companion object {
        const val DAY = 86_400_000L
        const val FEE_BPS = 500L
    }
}
