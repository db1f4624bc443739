// Local replacement of the wallet and payout services (stand in for the remote wallet operator,
// its payment provider and its mobile-money payouts): purchases paid through a local checkout,
// vouchers blind-signed under one RSA key per class, value and day, listed in a key list signed
// with the keylist key; spent vouchers recorded; exchanges, quotes and redemptions to recipients
// that the payout service registers. A voucher is `prefix(32) ‖ "spirit-voucher-v1" ‖ "GHS" ‖
// value(4) ‖ SHA-256(spki) ‖ serial(32) ‖ signature(384)`.
package stubs.services

import java.nio.ByteBuffer
import java.time.LocalDate
import java.time.ZoneOffset

class Wallet(private val puzzles: Puzzles, private val keylist: TicketKey) : Service("wallet") {
    class VoucherKey(val cls: String, val value: Int, val period: String, val key: TicketKey)

    class Purchase(val id: String, val amount: Long, val claimHash: String, val charged: Long) {
        var status = "pending"
        var period: String? = null
        var signatures: List<String>? = null
    }

    class Redemption(val id: String, val gross: Long, val net: Long, val refundHash: String, val signatures: List<String>) {
        var status = "sent"
        var refund: List<String>? = null
    }

    private val keys = java.util.concurrent.ConcurrentHashMap<String, VoucherKey>()
    private var version = 0L
    private var listed: Map<String, Any?>? = null
    private val purchases = HashMap<String, Purchase>()
    private val purchaseIdems = HashMap<String, String>()
    private val spent = HashSet<String>()
    private val exchanges = HashMap<String, List<String>>()
    private val quotes = HashMap<String, Triple<Long, Long, Long>>()
    private val redemptions = HashMap<String, Redemption>()
    private val redemptionIdems = HashMap<String, String>()
    val recipients = HashMap<String, String>()

    /**
     * The operator's clock (epoch ms), read for every day it dates: key periods, the key list's
     * validity, purchases and maturity. The start and tests move it on (`wallet.clock = { System.currentTimeMillis() + shift }`)
     * together with the phone's wallet clock (`WalletEngine.clock`), as days passing would.
     */
    @Volatile var clock: () -> Long = System::currentTimeMillis

    fun today(): String = java.time.Instant.ofEpochMilli(clock()).atZone(ZoneOffset.UTC).toLocalDate().toString()

    /** The voucher keys of [period], made on first use (one per class and denomination). */
    private fun keysFor(period: String): List<VoucherKey> {
        val existing = keys.values.filter { it.period == period }
        if (existing.isNotEmpty()) return existing
        val made = CLASSES.flatMap { cls -> DENOMINATIONS.map { cls to it } }.parallelStream()
            .map { (cls, value) -> VoucherKey(cls, value, period, TicketKey("$cls-$value-$period")) }.toList()
        made.forEach { keys[it.key.keyId] = it }
        listed = null
        return made
    }

    /** Signs each `{keyId, blinded}` output with its key, refusing keys of another class and a wrong total. */
    fun signOutputs(outputs: List<*>, total: Long, cls: String? = null): List<String> {
        val pairs = outputs.map { Obj(it as? Map<*, *> ?: fail(400, "bad_request")) }.map { o ->
            val key = keys[o.str("keyId")] ?: fail(400, "unknown_key")
            if (cls != null && key.cls != cls) fail(400, "wrong_key_class")
            key to B64.any(o.str("blinded"))
        }
        if (pairs.sumOf { it.first.value.toLong() } != total) fail(400, "wrong_total")
        return pairs.map { B64.url(it.first.key.blindSign(it.second)) }
    }

    /**
     * Checks the vouchers [inputs] (fresh ones must be past the wait when [matured]), signs
     * [outputs] worth `change(input total)`, and only then marks the inputs spent.
     */
    fun settle(inputs: List<*>, matured: Boolean, outputs: List<*>, cls: String?, change: (List<VoucherKey>) -> Long): List<String> {
        val checked = inputs.map { token ->
            val bytes = B64.any(token as? String ?: fail(400, "bad_request"))
            if (bytes.size != 504) fail(400, "bad_voucher")
            val key = keys[B64.url(bytes.copyOfRange(56, 88))] ?: fail(400, "bad_voucher")
            val message = "spirit-voucher-v1GHS".toByteArray() + ByteBuffer.allocate(4).putInt(key.value).array() + sha256(key.key.spki)
            if (!bytes.copyOfRange(32, 88).contentEquals(message) || !key.key.verify(bytes)) fail(400, "bad_voucher")
            if (matured && key.cls == "fresh" && LocalDate.parse(key.period).plusDays(WAIT_HOURS / 24 + 1) > LocalDate.parse(today())) fail(400, "not_mature")
            key to B64.url(sha256(bytes.copyOfRange(56, 120)))
        }
        val ids = checked.map { it.second }
        if (ids.toSet().size != ids.size || ids.any { it in spent }) fail(409, "already_spent")
        return signOutputs(outputs, change(checked.map { it.first }), cls).also { spent += ids }
    }

    /** The payment provider's word that [purchaseId] is paid (the local checkout). */
    fun pay(purchaseId: String) = synchronized(this) {
        val purchase = purchases[purchaseId] ?: fail(404, "not_found")
        if (purchase.status == "pending") {
            purchase.status = "paid"
            purchase.period = today()
            println("[wallet] purchase $purchaseId paid: ${purchase.charged} pesewas")
        }
    }

    private fun fee(amount: Long, bps: Long) = (amount * bps + 9_999) / 10_000

    init {
        on("GET", "/v1/settings") { c ->
            c.json(
                200, "purchaseCap" to CAP, "purchaseFeeBps" to PURCHASE_BPS, "redemptionCap" to CAP, "redemptionFeeBps" to REDEEM_BPS,
                "transferFee" to TRANSFER_FEE, "waitHours" to WAIT_HOURS, "testMode" to true, "paymentChannels" to listOf("mobile_money", "card"),
            )
        }
        on("GET", "/v1/keys") { c ->
            val period = today()
            keysFor(period)
            val body = listed ?: run {
                version++
                mapOf(
                    "format" to "spirit-keylist-v1", "version" to version, "validUntil" to LocalDate.parse(period).plusDays(1).toString(),
                    "keys" to keys.values.sortedBy { it.period }.map { mapOf("id" to it.key.keyId, "class" to it.cls, "value" to it.value.toLong(), "period" to it.period) },
                ).also { listed = it }
            }
            val text = Json.write(body)
            val signature = keylist.sign("spirit-keylist-v1".toByteArray() + sha256(text))
            c.json(200, "version" to body["version"], "body" to text, "signature" to B64.url(signature))
        }
        on("GET", "/v1/keys/public") { c ->
            val ids = (c.query("ids") ?: "").split(',').filter { it.isNotEmpty() }
            if (ids.size !in 1..20) fail(400, "bad_ids")
            c.json(200, "keys" to ids.mapNotNull { keys[it] }.map { mapOf("id" to it.key.keyId, "spki" to it.key.spkiBase64) })
        }
        on("POST", "/v1/status") { c ->
            val ids = c.body.list("spentIds").map { it as? String ?: fail(400, "bad_request") }
            if (ids.size !in 1..20) fail(400, "bad_ids")
            c.json(200, "spent" to ids.filter { B64.url(B64.any(it)) in spent })
        }
        on("POST", "/v1/purchases") { c ->
            val amount = c.body.long("amount")
            if (amount !in 100..CAP || amount % 100 != 0L) fail(400, "invalid_amount")
            val idem = c.body.str("idem")
            val purchase = purchaseIdems[idem]?.let { purchases[it] } ?: Purchase(randomId(12), amount, c.body.str("claimHash"), amount + fee(amount, PURCHASE_BPS)).also {
                purchases[it.id] = it
                purchaseIdems[idem] = it.id
            }
            c.json(200, "purchaseId" to purchase.id, "checkoutUrl" to "https://checkout.invalid/pay/${purchase.id}", "charged" to purchase.charged)
        }
        on("POST", "/checkout/{id}") { c -> pay(c.params[0]); c.json(200, "status" to "paid") }
        on("POST", "/v1/purchases/status") { c ->
            val purchase = purchases[c.body.str("id")] ?: fail(404, "not_found")
            if (!same(B64.url(sha256(B64.any(c.body.str("claim")))), B64.url(B64.any(purchase.claimHash)))) fail(403, "bad_claim")
            c.json(200, "status" to purchase.status, "amount" to purchase.amount, "issued" to (purchase.signatures != null), "keyPeriod" to purchase.period)
        }
        on("POST", "/v1/issue") { c ->
            val entitlement = c.body.obj("entitlement")
            val secret = B64.url(sha256(B64.any(entitlement.str("secret"))))
            val outputs = c.body.list("outputs")
            val signatures = when (entitlement.str("kind")) {
                "purchase" -> {
                    val p = purchases[entitlement.str("id")] ?: fail(404, "not_found")
                    if (!same(secret, B64.url(B64.any(p.claimHash)))) fail(403, "bad_claim")
                    if (p.status != "paid") fail(409, "not_paid")
                    p.signatures ?: signOutputs(outputs, p.amount, "fresh").also { p.signatures = it }
                }
                "refund" -> {
                    val r = redemptions[entitlement.str("id")] ?: fail(404, "not_found")
                    if (!same(secret, r.refundHash)) fail(403, "bad_claim")
                    if (r.status != "failed" && r.status != "reversed") fail(409, "not_refundable")
                    r.refund ?: signOutputs(outputs, r.gross, "matured").also { r.refund = it }
                }
                else -> fail(400, "bad_kind")
            }
            c.json(200, "signatures" to signatures)
        }
        on("POST", "/v1/exchange") { c ->
            val request = B64.url(sha256(c.text))
            exchanges[request]?.let { return@on c.json(200, "signatures" to it) }
            val signatures = settle(c.body.list("inputs"), true, c.body.list("outputs"), "matured") { keys -> keys.sumOf { it.value.toLong() } }
            c.json(200, "signatures" to signatures.also { exchanges[request] = it })
        }
        on("POST", "/v1/quote") { c ->
            val amount = c.body.long("amount")
            val spiritFee = fee(amount, REDEEM_BPS)
            if (amount !in 1..CAP || amount % 100 != 0L || amount <= spiritFee + TRANSFER_FEE) fail(400, "invalid_amount")
            val token = randomId(16)
            quotes[token] = Triple(amount, TRANSFER_FEE, spiritFee)
            c.json(200, "gross" to amount, "paystackFee" to TRANSFER_FEE, "spiritFee" to spiritFee, "net" to amount - TRANSFER_FEE - spiritFee, "quote" to token)
        }
        on("POST", "/v1/redemptions") { c ->
            redemptionIdems[c.body.str("idem")]?.let { id -> return@on redemptions.getValue(id).let { c.json(200, "redemptionId" to it.id, "signatures" to it.signatures) } }
            val (gross, transfer, spiritFee) = quotes[c.body.str("quote")] ?: fail(400, "unknown_quote")
            val recipient = c.body.str("recipientCode")
            if (recipient !in recipients) fail(400, "unknown_recipient")
            val signatures = settle(c.body.list("inputs"), false, c.body.list("change"), "matured") { keys ->
                if (keys.any { it.cls != "matured" }) fail(400, "not_matured")
                keys.sumOf { it.value.toLong() } - gross
            }
            val r = Redemption(randomId(12), gross, gross - transfer - spiritFee, B64.url(B64.any(c.body.str("refundHash"))), signatures)
            redemptions[r.id] = r
            redemptionIdems[c.body.str("idem")] = r.id
            quotes.remove(c.body.str("quote"))
            r.status = "succeeded"
            println("[payouts] sent ${r.net} pesewas to ${recipients[recipient]}")
            c.json(200, "redemptionId" to r.id, "signatures" to signatures)
        }
        on("GET", "/v1/redemptions") { c ->
            val r = redemptions[c.query("id")] ?: fail(404, "not_found")
            c.json(200, "status" to r.status, "gross" to r.gross, "net" to r.net, "refundIssued" to (r.refund != null))
        }
    }

    companion object {
        val CLASSES = listOf("fresh", "matured")
        val DENOMINATIONS = listOf(10000, 5000, 2000, 1000, 500, 200, 100)
        const val CAP = 500_000L
        const val PURCHASE_BPS = 150L
        const val REDEEM_BPS = 100L
        const val TRANSFER_FEE = 100L
        const val WAIT_HOURS = 72L
    }
}

/** The payout service: registers mobile-money recipients, after a puzzle, for the wallet's redemptions. */
class Payouts(private val puzzles: Puzzles, private val wallet: Wallet) : Service("payouts") {
    init {
        on("GET", "/v1/puzzles") { c -> c.json(200, puzzles.issue("payouts")) }
        on("POST", "/v1/recipients") { c ->
            val number = c.body.str("number")
            val network = c.body.str("network")
            if (network !in setOf("MTN", "VOD", "ATL")) fail(400, "invalid_network")
            if (!Regex("^[0-9]{9,12}$").matches(number)) fail(400, "invalid_number")
            puzzles.check("payouts", c.body.opt("proof"), "$network:$number")
            val code = "RCP_" + randomId(12)
            // The name the payout is shown to go to: the recipient's network and masked number.
            val masked = "$network ${number.take(3)}****${number.takeLast(3)}"
            synchronized(wallet) { wallet.recipients[code] = masked }
            c.json(200, "recipientCode" to code, "maskedName" to masked)
        }
    }
}
