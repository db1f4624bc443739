/*
 * Keeps a local voucher wallet in step with a remote operator: vouchers are blinded locally,
 * signed by the operator, finalized and stored, then spent in exchanges, order payments and
 * redemptions. Every multi-step action is first written as an op row whose extra JSON remembers
 * its inputs and blinded outputs, so sync can resume it from its saved state. Keys flow from
 * keyList, which verifies and caches the signed list, through key and prepare into blinders.
 * finish turns signatures back into held vouchers, which book.swap stores while removing spent
 * inputs. Tokens named by submitting ops count as reserved, so no voucher is picked for two
 * operations at once.
 */
package app.spirit.identity

import app.relay.crypto.TicketBlinder
import app.relay.crypto.Tickets
import app.relay.crypto.Vouchers
import app.relay.storage.PinGuard
import app.relay.storage.SecureDatabase
import app.relay.storage.WalletOp
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.HashMap

/**
 * Holds the operator client, the PinGuard-wrapped store and the SPKI key that must have signed
 * every key list; several methods cast book.file to SecureDatabase and throw if it is anything
 * else.
 */
class WalletEngine(
    val client: WalletClient,
    val book: PinGuard,
    val keyListSpki: ByteArray,
) {
    /**
     * Every timestamp, cache age, maturity day and retention cutoff is read through this one
     * millisecond source.
     */
    var clock: () -> Long = { System.currentTimeMillis() }
    val random = SecureRandom()

    // The signature-verified public key list, cached in memory for at most an hour,
    // and the per-key RSA public keys (SPKI DER), cached for the engine's lifetime.
    var keysCache: Pair<WalletClient.KeyList, Long>? = null
    /**
     * Keyed by key id and never evicted, so each key's public key is fetched from the operator at
     * most once per engine.
     */
    val spkiCache = HashMap<String, ByteArray>()

    /**
     * Returns the cached list while it is younger than 3,600,000 ms; otherwise it fetches,
     * verifies and version-checks a new one before caching it with the fetch time.
     */
    suspend fun keyList(): WalletClient.KeyList {
        val file = book.file as SecureDatabase
        val nowMs = clock()
        keysCache?.let { (list, at) -> if (nowMs - at < 3_600_000) return list }
        val envelope = client.keyList()
        // The signed message is magic | SHA-256(body); it must appear at offset 32 of
        // the signature, which is then verified against the pinned key.
        val message = Vouchers.LIST_MAGIC + MessageDigest.getInstance("SHA-256").digest(envelope.body)
        // The signature must be exactly 416 bytes longer than the message and contain the message
        // verbatim from byte 32; only then is the whole signature checked against keyListSpki.
        if (envelope.signature.size != 416 + message.size ||
            !message.contentEquals(envelope.signature.copyOfRange(32, 32 + message.size)) ||
            !Tickets.verify(keyListSpki, envelope.signature)) {
            throw WalletProblem("key_list_unsigned")
        }
        // A version lower than the stored one fails with key_list_old, so an older list cannot
        // come back; an equal version passes, and a missing or unparseable setting counts as 0.
        val currentVersion = file.setting("wallet_keylist_version")?.toLongOrNull() ?: 0L
        if (envelope.version < currentVersion) throw WalletProblem("key_list_old")
        // A list whose validUntil day is earlier than today in UTC is refused; one valid until
        // today is still accepted.
        if (LocalDate.parse(envelope.validUntil) < today()) throw WalletProblem("key_list_expired")
        // The stored version is raised only after every check has passed, and the cache is filled
        // only after that.
        file.saveSetting("wallet_keylist_version", envelope.version.toString())
        keysCache = envelope to nowMs
        return envelope
    }

    /**
     * Never cleared, so settings fetched once stay in force for this engine; a failed fetch leaves
     * it null and the next call tries again.
     */
    var settingsCache: WalletClient.Settings? = null

    /** The operator's settings, fetched once per engine and then cached. */
    suspend fun settings(): WalletClient.Settings {
        settingsCache?.let { return it }
        return client.settings().also { settingsCache = it }
    }

    /** Totals of the unreserved vouchers, split by class and maturity, plus whether
     *  any operation is still open. Falls back to a 72-hour wait when the settings
     *  cannot be fetched. */
    suspend fun balance(): Balance {
        // Any failure in settings, including a network error, is swallowed here so the balance can
        // still be computed.
        val waitHours = runCatching { settings().waitHours }.getOrDefault(72L)
        // Vouchers pledged as inputs to a submitting op are left out of every total.
        val reserved = reservedTokens()
        var total = 0L
        var matured = 0L
        var maturing = 0L
        var ready = 0L
        for (held in book.vouchers()) {
            if (held.token in reserved) continue
            val value = held.value.toLong()
            total += value
            // Three-way split: vouchers of class matured; fresh ones whose wait is over (ready,
            // and waiting for matureReady to exchange them); fresh ones still waiting.
            if (held.cls == "matured") {
                matured += value
            } else if (isMature(waitHours, held.period)) {
                ready += value
            } else {
                maturing += value
            }
        }
        // busy is true while any op is outside FINAL, such as awaiting_payment, issuing,
        // submitting, accepted, sent or refunding.
        val busy = book.ops().any { it.state !in FINAL }
        return Balance(total, matured, maturing, ready, busy)
    }

    /**
     * Pairs the one key matching class, value and period in the verified list with its SPKI bytes,
     * throwing no_key when the list has no such key or the operator returns no public key for it.
     */
    suspend fun key(cls: String, value: Int, period: String): Pair<WalletClient.KeyInfo, ByteArray> {
        val info = keyList().keys.firstOrNull { it.cls == cls && it.value == value && it.period == period }
            ?: throw WalletProblem("no_key")
        // getOrPut stores nothing when the lambda throws, so a missing public key is asked for
        // again on the next call.
        val spki = spkiCache.getOrPut(info.id) {
            client.publicKeys(listOf(info.id))[info.id] ?: throw WalletProblem("no_key")
        }
        return info to spki
    }

    /**
     * Days are taken in UTC, so key periods and maturity roll over at UTC midnight whatever the
     * device time zone.
     */
    fun today(): LocalDate =
        Instant.ofEpochMilli(clock()).atZone(ZoneOffset.UTC).toLocalDate()

    /** A voucher matures once the wait, rounded up to whole days, plus one more day
     *  has passed since its key period. */
    fun isMature(submissionIntervalHours: Long, period: String): Boolean {
        // An unparseable period is treated as never mature rather than raising an error.
        val earliest = runCatching { LocalDate.parse(period) }.getOrNull() ?: return false
        // Hours are rounded up to whole days before the extra day is added: 72 hours gives (72 +
        // 23) / 24 + 1 = 4, so a voucher of day D matures on day D + 4; 1 hour gives 2 days and 0
        // hours gives 1.
        return !today().isBefore(earliest.plusDays((submissionIntervalHours + 23L) / 24L + 1L))
    }

    /** Restored-state check: recompute each stored voucher's serial hash locally, ask
     *  the operator in small random batches which of them are spent, and drop those. */
    suspend fun checkRestored() {
        val rng = random
        val all = book.vouchers().toMutableList()
        // Shuffling before batching means the vouchers in each query come in an unpredictable
        // order.
        java.util.Collections.shuffle(all, rng)
        var i = 0
        while (i < all.size) {
            // Batches hold 5 to 20 vouchers, cut to what remains: with 12 left and a draw of 17,
            // the last batch is 12.
            val n = minOf(rng.nextInt(16) + 5, all.size - i)
            val batch = all.subList(i, i + n)
            val byHash = batch.associateBy {
                val s = Base64.getUrlDecoder().decode(it.token)
                // A token that does not decode to exactly 504 bytes throws and ends the whole
                // check; sync clears wallet_restored only after this method returns, so the check
                // then runs again on the next sync.
                require(s.size == 504) { "not a voucher" }
                // The 64 bytes from offset 56 are hashed with SHA-256 and base64-encoded; that
                // string is both the query sent and the map key used to find the token again.
                val serial = s.copyOfRange(56, 120)
                val hash = MessageDigest.getInstance("SHA-256").digest(serial)
                b64(hash)
            }
            // Any hash the operator returns that is not in this batch maps to nothing and is
            // dropped by mapNotNull.
            val spent = client.spent(byHash.keys.toList())
            // Spent tokens are removed with nothing added and no op changed.
            if (spent.isNotEmpty()) book.swap(spent.mapNotNull { byHash[it]?.token }, emptyList(), null)
            i += n
        }
    }

    /** Finalize the operator's blind signatures into held vouchers. */
    fun finish(outputs: List<Pending>, signatures: List<ByteArray>): List<WalletBook.Held> {
        // Signatures are matched to outputs by position, so a reply with a different count is
        // rejected before anything is finalized.
        if (signatures.size != outputs.size) throw WalletProblem("bad_answer")
        // All vouchers finished in one call share this acquisition time.
        val now = clock()
        return outputs.mapIndexed { i, p ->
            val blindSig = signatures[i]
            WalletBook.Held(
                b64((p.blinder.file as TicketBlinder).finalize(blindSig)),
                p.keyId,
                p.cls,
                p.period,
                p.value,
                now,
            )
        }
    }

    /** Issue outputs against a confirmed order. On success the op is `done` (or
     *  `refunded`), its remembered outputs are cleared and the finished vouchers
     *  are stored. */
    suspend fun issue(
        op: WalletBook.Op,
        orderKind: String,
        orderId: String,
        outputs: List<Pending>,
    ) {
        // For a purchase the secret is the order seed whose SHA-256 went to createPurchase; for a
        // refund it is the redemption secret whose hash went to redeem.
        val secret = Base64.getUrlDecoder().decode(op.secret)
        // Each output goes out as its key id plus blinded message; the blinder keeps its state so
        // finish can unblind the matching signature.
        val blinded = outputs.map {
            WalletClient.Output(it.keyId, (it.blinder.file as TicketBlinder).native_.blindedMessage())
        }
        val signatures = client.issue(orderKind, orderId, secret, blinded)
        val tokens = finish(outputs, signatures)
        // Any order kind other than purchase, which here means refund from syncRedemption, ends as
        // refunded.
        val state = if (orderKind == "purchase") "done" else "refunded"
        // An unreadable extra gives an empty map, so the saved extra then becomes an empty JSON
        // object.
        val cleared = extraJson(op).toMutableMap().also {
            it.remove("outputs")
            it.remove("change")
        }
        // Nothing is removed; the finished vouchers and the closed op go to book.swap together,
        // and a failure before this leaves the op in issuing or refunding with its outputs saved
        // for sync to issue again.
        book.swap(
            emptyList(),
            tokens,
            op.copy(
                state = state,
                extra = buildString { Json.write(this, cleared) },
                updatedAt = clock(),
            ),
        )
    }

    /** Blind a new output for each value under the key for `cls` and `period`. */
    suspend fun prepare(cls: String, period: String, values: List<Int>): List<Pending> =
        values.map { value ->
            val (info, spki) = key(cls, value, period)
            // Each output gets a fresh random 32-byte serial, so no two vouchers carry the same
            // message.
            val serial = ByteArray(32)
            Vouchers.random.nextBytes(serial)
            val keyHash = MessageDigest.getInstance("SHA-256").digest(spki)
            // Zero or negative values are refused before any blinding.
            require(value > 0 && keyHash.size == 32)
            // The value is written big-endian: 5000 is 0x00001388, giving bytes 00 00 13 88.
            val valueBytes = byteArrayOf(
                (value ushr 24).toByte(),
                (value ushr 16).toByte(),
                (value ushr 8).toByte(),
                value.toByte(),
            )
            // magic | currency | value (big-endian) | SHA-256(key) | random serial
            val message = Vouchers.MAGIC + Vouchers.CURRENCY + valueBytes + keyHash + serial
            // The Pending keeps key id, class, period and value beside the blinder so the output
            // can be written to an op and resumed later.
            val blinder = TicketBlinder(spki, message)
            Pending(info.id, cls, period, value, PinGuard(blinder, 29))
        }

    /** Restore the blinded outputs remembered in an op's extra JSON. */
    fun saved(raw: Any?): List<Pending> =
        ((raw as? List<*>) ?: emptyList<Any?>()).map {
            // Each entry must carry keyId, cls, period, value and state, where state is the base64
            // of a blinder state that TicketBlinder.resume reads back.
            val map = asObject(it)
            val keyId = string("keyId", map)
            val cls = string("cls", map)
            val period = string("period", map)
            // The stored long is narrowed to Int because Pending values are Int.
            val value = long("value", map).toInt()
            val state = Base64.getUrlDecoder().decode(string("state", map))
            val blinder = TicketBlinder.resume(state)
            Pending(keyId, cls, period, value, PinGuard(blinder, 29))
        }

    /**
     * Supplies op ids (12 bytes), idempotency keys, order seeds and redemption secrets.
     */
    fun randomBytes(size: Int): ByteArray {
        val bytes = ByteArray(size)
        random.nextBytes(bytes)
        return bytes
    }

    /** Tokens used as inputs by operations still being submitted. */
    fun reservedTokens(): Set<String> =
        book.ops()
            .filter { it.state == "submitting" }
            .flatMap { op -> (extraJson(op)["inputs"] as? List<*>)?.map { it as String } ?: emptyList() }
            .toSet()

    // Change takes the age of its youngest still-maturing fresh input; otherwise it is matured as of today.
    suspend fun changeAge(inputs: List<WalletBook.Held>): Pair<String, String> {
        // Unlike balance, settings is not guarded here, so a failed fetch stops the order payment
        // that called this.
        val waitHours = settings().waitHours
        // Periods are compared as strings, which orders ISO dates by day, so the latest period
        // wins and change stays fresh until the youngest unmatured input would have matured.
        val youngest = inputs
            .filter { it.cls == "fresh" && !isMature(waitHours, it.period) }
            .maxByOrNull { it.period }
        if (youngest != null) return "fresh" to youngest.period
        // When every input is already matured or past its wait, the change is issued as matured
        // under today's epoch.
        return "matured" to epochOf(today())
    }

    // ---- Purchase -------------------------------------------------------------

    /** Start a purchase of `amount` and remember its order seed. */
    suspend fun buy(amount: Long): WalletClient.Purchase {
        // Only the seed's SHA-256 goes to createPurchase; the seed itself stays in the op and is
        // sent later for status polling and issuing.
        val seed = randomBytes(32)                  // the order seed
        val nonce = b64(randomBytes(16))
        val hash = MessageDigest.getInstance("SHA-256").digest(seed)
        val start = client.createPurchase(amount, hash, nonce)
        // The op reuses the operator's purchase id as its own id, starts in awaiting_payment, and
        // gets the same created and updated time.
        val now = clock()
        (book.file as SecureDatabase).saveWalletOp(
            WalletOp(
                start.id, "purchase", "awaiting_payment",
                amount, b64(seed),
                buildString {
                    Json.write(this, mapOf(
                        "checkoutUrl" to start.checkoutUrl,
                        "charged" to start.charged,
                    ))
                },
                now, now,
            )
        )
        return start
    }

    /** Periodic wallet synchronization: the restored-state check once per restore,
     *  then every operation is reconciled, ready vouchers are exchanged and old
     *  final operations are deleted. */
    suspend fun sync() {
        val file = (book.file as SecureDatabase)
        // The flag is cleared only after checkRestored returns, so an interrupted check repeats on
        // the next sync.
        if (file.setting("wallet_restored") == "true") {
            checkRestored()
            file.saveSetting("wallet_restored", null)
        }
        // One operation's failure must not stop the others; only an unsigned key
        // list is surfaced.
        for (op in book.ops()) {
            // Exchanges are resent only while submitting; kinds starting with order_ are left for
            // sendReserve, and other kinds are skipped.
            val failure = runCatching {
                when (op.kind) {
                    "purchase" -> syncPurchase(op)
                    "exchange" -> if (op.state == "submitting") sendExchange(op)
                    "redemption" -> syncRedemption(op)
                }
            }.exceptionOrNull()
            // Every other failure is dropped, and that op is retried on the next sync.
            if (failure is WalletProblem && failure.code == "key_list_unsigned") throw failure
        }
        // Errors from maturing are swallowed too, so cleanup still runs.
        runCatching { matureReady() }
        // Final operations are kept for 90 days, then their rows are deleted.
        val cutoff = clock() - 90L * 24 * 60 * 60 * 1000
        // The op list is read again so that ops finished during this sync are judged by their new
        // updatedAt; 90 days is 7,776,000,000 ms.
        for (op in book.ops()) {
            if (op.state in FINAL && op.updatedAt < cutoff) {
                val id = op.id
                // The row is deleted straight from the wallet_op table rather than through book.
                file.db.delete("wallet_op", "id = ?", arrayOf(id))
            }
        }
    }

    /** Exchange up to 32 ready fresh vouchers for matured ones, unless an exchange
     *  is already being submitted. */
    suspend fun matureReady() {
        // While an exchange is still open, ready vouchers are left for a later sync.
        if (book.ops().any { it.kind == "exchange" && it.state == "submitting" }) return
        val waitHours = settings().waitHours
        val reserved = reservedTokens()
        val ready = book.vouchers()
            .filter { it.cls == "fresh" && it.token !in reserved && isMature(waitHours, it.period) }
            .take(32)
        if (ready.isEmpty()) return
        // Each input gets one matured output of the same value under today's epoch, so the
        // exchange keeps the total.
        val outputs = prepare("matured", epochOf(today()), ready.map { it.value })
        val now = clock()
        // Exchange ops get a random 12-byte id and "-" as secret, which sendExchange never reads.
        val id = b64(randomBytes(12))
        val op = WalletBook.Op(
            id, "exchange", "submitting",
            ready.sumOf { it.value.toLong() }, "-",
            buildString {
                Json.write(this, mapOf(
                    "inputs" to ready.map { it.token },
                    "outputs" to outputs.map { it.wire() },
                ))
            },
            now, now,
        )
        // Saved before sending, so if the call fails or the app stops, sync finds the op in
        // submitting and resends the same inputs and outputs.
        book.saveOp(op)
        sendExchange(op)
    }

    /**
     * Sends a saved exchange and completes it; matureReady calls it right after creating the op,
     * and sync calls it for any exchange left in submitting.
     */
    suspend fun sendExchange(op: WalletBook.Op) {
        val extra = extraJson(op)
        val inputs = (extra["inputs"] as List<*>).map { it as String }
        // Reusing the saved blinders means a resend presents the same blinded messages.
        val outputs = saved(extra["outputs"])
        val blinded = outputs.map {
            WalletClient.Output(it.keyId, (it.blinder.file as TicketBlinder).native_.blindedMessage())
        }
        val signatures = client.exchange(inputs, blinded)
        // Inputs are removed, finished vouchers added, and the op closed as done with its extra
        // cleared, all in one swap call.
        book.swap(inputs, finish(outputs, signatures), op.copy(state = "done", extra = null, updatedAt = clock()))
    }

    /** Restore an in-flight purchase from wherever it had reached, using only
     *  the remembered order seed and outputs. */
    suspend fun syncPurchase(op: WalletBook.Op) {
        // In issuing, payment was confirmed and outputs were saved, so only the issue call is
        // retried.
        when (op.state) {
            "issuing" -> {
                val remembered = extraJson(op)
                issue(op, "purchase", op.id, saved(remembered["outputs"]))
            }
            "awaiting_payment", "failed" -> {
                // Poll the payment status for a day after creation; a failed
                // payment is rechecked as well.
                val pollingWindowMs = 24L * 60 * 60 * 1000
                // Age runs from creation, not from the last update: an op created 25 hours ago is
                // past the 86,400,000 ms window and is no longer polled.
                val ageMs = clock() - op.createdAt
                if (ageMs > pollingWindowMs) {
                    // An op already failed is left untouched, so its updatedAt, and with it the
                    // 90-day deletion, does not move.
                    if (op.state == "awaiting_payment") {
                        book.saveOp(op.copy(state = "failed", updatedAt = clock()))
                    }
                    return
                }
                // The raw seed goes with the status request.
                val status = client.purchaseStatus(op.id, Base64.getUrlDecoder().decode(op.secret))
                when (status.status) {
                    "failed" -> {
                        // Saves only on an actual change, so repeated failed answers do not
                        // refresh updatedAt.
                        if (op.state != "failed") {
                            book.saveOp(op.copy(state = "failed", updatedAt = clock()))
                        }
                    }
                    "reversed" -> book.saveOp(op.copy(state = "reversed", updatedAt = clock()))
                    "paid" -> {
                        // Without a key period from the operator, the op stays in its state and is
                        // polled again on the next sync.
                        val keyPeriod = status.keyPeriod ?: throw WalletProblem("no_key")
                        // The paid amount is split into values, and each becomes a fresh output
                        // under that period.
                        val pending = prepare("fresh", keyPeriod, split(op.amount))
                        val recorded = op.copy(
                            state = "issuing",
                            extra = extraWith(op, "outputs" to pending.map { it.wire() }),
                            updatedAt = clock(),
                        )
                        // The outputs are stored in issuing before the issue call, so a crash or
                        // failed issue is resumed by the issuing branch with the same blinders.
                        book.saveOp(recorded)
                        issue(recorded, "purchase", op.id, pending)
                    }
                }
            }
        }
    }

    // ---- Orders ---------------------------------------------------------------

    /** Reserve unreserved vouchers covering `amount` for an order payment; any
     *  excess comes back as change. Returns the new operation id. */
    suspend fun startOrderPay(orderId: String, amount: Long): String {
        val reserved = reservedTokens()
        // select sees only unreserved vouchers, so tokens pledged to another submitting op are
        // never chosen again.
        val inputs = select(book.vouchers().filter { it.token !in reserved }, amount)
            ?: throw WalletProblem("not_enough_credit")
        // Example: inputs of 5000 and 2000 against an amount of 6500 leave 500 as change.
        val changeAmount = inputs.sumOf { it.value.toLong() } - amount
        // changeAge runs even when there is no change, so its settings fetch can still throw here.
        val (cls, period) = changeAge(inputs)
        val change = if (changeAmount <= 0L) emptyList() else prepare(cls, period, split(changeAmount))
        return saveReserve("order_pay", orderId, amount, inputs.map { it.token }, change)
    }

    /** Prepare outputs for money coming back from an order; an open operation of
     *  the same kind for the same order is reused. */
    suspend fun startOrderReceive(
        kind: String,
        orderId: String,
        amount: Long,
        cls: String,
        period: String,
    ): String {
        // Only return and release flows are accepted here; both start with no inputs.
        require(kind == "order_return" || kind == "order_release")
        val existing = book.ops().firstOrNull {
            // Matching on kind, submitting state and orderId means repeated calls for one order
            // return the same op id instead of preparing new outputs.
            it.kind == kind && it.state == "submitting" && extraJson(it)["orderId"] == orderId
        }
        if (existing != null) return existing.id
        return saveReserve(kind, orderId, amount, emptyList(), prepare(cls, period, split(amount)))
    }

    /**
     * Writes a submitting order op whose extra links it to the order and holds a fresh idempotency
     * key, the input tokens and the outputs' saved form; the secret is "-".
     */
    fun saveReserve(
        kind: String,
        orderId: String,
        amount: Long,
        inputs: List<String>,
        outputs: List<Pending>,
    ): String {
        val now = clock()
        // Ids are 12 random bytes and the idem key 18, both base64-encoded.
        val id = b64(randomBytes(12))
        val extra = mapOf(
            "orderId" to orderId,
            "idem" to b64(randomBytes(18)),
            "inputs" to inputs,
            "outputs" to outputs.map { it.wire() },
        )
        val builder = StringBuilder()
        Json.write(builder, extra)
        (book.file as SecureDatabase).saveWalletOp(
            WalletOp(id, kind, "submitting", amount, "-", builder.toString(), now, now)
        )
        return id
    }

    /** Open order operations that are still being submitted. */
    fun openReserveOps(): List<ReserveOp> =
        book.ops()
            .filter { it.kind.startsWith("order_") && it.state == "submitting" }
            .mapNotNull { op ->
                (extraJson(op)["orderId"] as? String)?.let { ReserveOp(op.id, op.kind, it, op.amount) }
            }

    /** Send a remembered order operation. On success its outputs are finished and
     *  its inputs removed; on a [WalletProblem] the op is marked failed with the
     *  error code and the problem is rethrown. */
    suspend fun sendReserve(id: String, call: ReserveCall) {
        // An unknown id, or an op no longer in submitting, is ignored, so sending again after
        // success does nothing.
        val op = book.ops().firstOrNull { it.id == id && it.state == "submitting" } ?: return
        val extra = extraJson(op)
        val inputs = (extra["inputs"] as? List<*>)?.map { it as String } ?: emptyList()
        val outputs = saved(extra["outputs"])
        // Only WalletProblem is caught; any other exception leaves the op in submitting for
        // another attempt.
        val signatures = try {
            // The same idem is sent on every attempt for this op.
            val idem = extra["idem"] as String
            val blinded = outputs.map {
                WalletClient.Output(it.keyId, (it.blinder.file as TicketBlinder).native_.blindedMessage())
            }
            @Suppress("UNCHECKED_CAST")
            call.send(idem, inputs, ArrayList(blinded)) as List<ByteArray>
        } catch (problem: WalletProblem) {
            // The error code is merged into extra and parsed back into a map so outputs can be
            // dropped; the inputs stay in extra, but the op is no longer submitting, so they stop
            // being reserved.
            val withError = extraWith(op, "error" to problem.code)
            val parsed = Json.parse(withError)
            book.saveOp(
                op.copy(
                    state = "failed",
                    extra = buildString { Json.write(this, asObject(parsed) - "outputs") },
                    updatedAt = clock(),
                )
            )
            // The caller still receives the original problem once the op is recorded.
            throw problem
        }
        // On success the inputs leave the wallet and the finished outputs join it; extra keeps
        // orderId, idem and any other keys but drops outputs and inputs.
        book.swap(
            inputs,
            finish(outputs, signatures),
            op.copy(
                state = "done",
                extra = buildString { Json.write(this, extra - "outputs" - "inputs") },
                updatedAt = clock(),
            ),
        )
    }

    // ---- Redemption -----------------------------------------------------------

    suspend fun syncRedemption(op: WalletBook.Op) {
        val remembered = extraJson(op)
        when (op.state) {
            "submitting" -> sendRedemption(op)
            "accepted", "sent" -> {
                // accepted and sent ops are polled by the redemptionId that sendRedemption stored.
                val status = client.redemptionStatus(remembered["redemptionId"] as String)
                when (status.status) {
                    "succeeded" -> book.saveOp(op.copy(state = "succeeded", updatedAt = clock()))
                    "failed", "reversed" -> {
                        // A failed or reversed redemption returns the gross as
                        // matured change.
                        val pending = prepare("matured", epochOf(today()), split(op.amount))
                        // The full gross in op.amount comes back, not only the net; the op is
                        // saved as refunding with these outputs before issue runs, so an
                        // interrupted refund can resume.
                        val refunding = op.copy(
                            state = "refunding",
                            extra = extraWith(op, "outputs" to pending.map { it.wire() }),
                            updatedAt = clock(),
                        )
                        book.saveOp(refunding)
                        // Passing refund makes issue close the op as refunded.
                        issue(refunding, "refund", remembered["redemptionId"] as String, pending)
                    }
                    "sent" -> if (op.state != "sent") book.saveOp(op.copy(state = "sent", updatedAt = clock()))
                }
            }
            "refunding" -> {
                // A refund interrupted after its outputs were saved is retried with the same
                // blinders.
                issue(op, "refund", remembered["redemptionId"] as String, saved(remembered["outputs"]))
            }
        }
    }

    suspend fun sendRedemption(op: WalletBook.Op): String {
        val extra = extraJson(op)
        // Fee and net entries that are missing, or not read as Long, default to 0; the quote token
        // itself must be present.
        val quote = WalletClient.Quote(
            op.amount,
            extra["paystackFee"] as? Long ?: 0L,
            extra["spiritFee"] as? Long ?: 0L,
            extra["net"] as? Long ?: 0L,
            extra["quote"] as String,
        )
        val inputs = (extra["inputs"] as List<*>).map { it as String }
        // Change is resumed from saved blinders, so a resend presents the same blinded change.
        val change = saved(extra["change"])
        val recipientCode = extra["recipientCode"] as String
        val blinded = change.map {
            WalletClient.Output(it.keyId, (it.blinder.file as TicketBlinder).native_.blindedMessage())
        }
        // Only the SHA-256 of the op's secret goes to redeem; the secret stays in the op.
        val secretHash = MessageDigest.getInstance("SHA-256").digest(Base64.getUrlDecoder().decode(op.secret))
        val idem = extra["idem"] as String
        // idem is fixed when the op is created, so resubmitting the same op reuses it.
        val redemption = client.redeem(quote, recipientCode, inputs, blinded, secretHash, idem)
        val tokens = finish(change, redemption.signatures)
        // The reply's id is merged into extra and parsed back so change can be dropped; a parse
        // failure throws before anything is swapped.
        val withId = extraWith(op, "redemptionId" to redemption.id)
        val parsed = Json.parse(withId)
        // Inputs are removed and change vouchers stored in the same call that moves the op to
        // accepted, after which syncRedemption polls it.
        book.swap(
            inputs,
            tokens,
            op.copy(
                state = "accepted",
                extra = buildString { Json.write(this, asObject(parsed) - "change") },
                updatedAt = clock(),
            ),
        )
        return redemption.id
    }

    /** Redeem matured value to a validated recipient. Any difference between the
     *  gross and the selected matured inputs comes back as matured change.
     *  Returns the new redemption id. */
    suspend fun redeem(quote: WalletClient.Quote, recipient: WalletClient.Recipient): String {
        val reserved = reservedTokens()
        // Only matured vouchers that no submitting op has pledged can fund a redemption.
        val matured = book.vouchers().filter { it.cls == "matured" && it.token !in reserved }
        // Smallest vouchers first.
        val inputs = select(matured.sortedBy { it.value }, quote.gross)
            ?: throw WalletProblem("not_enough_matured")
        // Example: inputs summing 2500 against a gross of 2300 leave 200 as matured change.
        val changeAmount = inputs.sumOf { it.value.toLong() } - quote.gross
        val change = if (changeAmount <= 0L) {
            emptyList()
        } else {
            prepare("matured", epochOf(today()), split(changeAmount))
        }
        // Each redemption gets its own 32-byte secret; its hash goes to redeem, and the secret is
        // kept as the op's secret.
        val secret = randomBytes(32)
        val now = clock()
        val id = b64(randomBytes(12))
        val op = WalletBook.Op(
            id, "redemption", "submitting",
            quote.gross, b64(secret),
            buildString {
                Json.write(this, mapOf(
                    "idem" to b64(randomBytes(16)),
                    "quote" to quote.token,
                    "net" to quote.net,
                    "paystackFee" to quote.paystackFee,
                    "spiritFee" to quote.spiritFee,
                    "recipientCode" to recipient.code,
                    "maskedName" to recipient.maskedName,
                    "inputs" to inputs.map { it.token },
                    "change" to change.map { it.wire() },
                ))
            },
            now, now,
        )
        // Saved in submitting before sending, so a failed send leaves the op for sync to retry
        // through sendRedemption with the same inputs, change and idem.
        book.saveOp(op)
        return sendRedemption(op)
    }

    companion object {
        /**
         * Listed from largest to smallest.
         */
        val DENOMINATIONS = listOf(10000, 5000, 2000, 1000, 500, 200, 100)
        /**
         * Ops in these states do not make the balance busy and are deleted by sync once 90 days
         * pass after their last update.
         */
        val FINAL = setOf("done", "failed", "reversed", "succeeded", "refunded")

        /** URL-safe base64 without padding: op ids, secrets, voucher tokens and serial hashes. */
        fun b64(bytes: ByteArray): String = b64url(bytes)

        /** The amount as voucher values, largest denominations first: 3700 is 2000, 1000, 500, 200. */
        fun split(amount: Long): List<Int> {
            require(amount >= 0 && amount % DENOMINATIONS.last() == 0L) { "amount" }
            var left = amount
            return DENOMINATIONS.flatMap { value ->
                List((left / value).toInt()) { value }.also { left %= value }
            }
        }

        /** Vouchers taken in the given order until they cover the amount; null when they never do. */
        fun select(vouchers: List<WalletBook.Held>, amount: Long): List<WalletBook.Held>? {
            val picked = ArrayList<WalletBook.Held>()
            var sum = 0L
            for (held in vouchers) {
                if (sum >= amount) break
                picked += held
                sum += held.value
            }
            return if (sum >= amount) picked else null
        }

        /** The op's extra JSON object, or an empty map when it is missing or unreadable. */
        fun extraJson(op: WalletBook.Op): Map<String, Any?> {
            // A null extra also gives an empty map.
            val extra = op.extra ?: return emptyMap()
            return runCatching {
                // Anything but whitespace after the first JSON value makes the whole extra count
                // as unreadable, as does a value that asObject rejects.
                asObject(Json.parse(extra))
            }.getOrNull() ?: emptyMap()
        }

        /** The op's extra JSON with the given entries added or replaced. */
        fun extraWith(op: WalletBook.Op, vararg pairs: Pair<String, Any?>): String =
            buildString { Json.write(this, extraJson(op) + pairs) }
    }

    /*
     * Immutable balance snapshot of four Long amounts and a busy flag, printed under the short name
     * Balance.
     */
    data class Balance(
        val total: Long,
        val redeemable: Long,
        val maturing: Long,
        val ready: Long,
        val busy: Boolean,
    ) {
        override fun toString(): String =
            "Balance(total=$total, redeemable=$redeemable, maturing=$maturing, ready=$ready, busy=$busy)"
    }

    /*
     * Holds one pending reserve and, through wire, flattens it into a string-keyed map that includes
     * the blinder state.
     */
    /** A pending reserve: the key, class, period and value it was blinded for, and the blinder holding its state. */
    class Pending(
        val keyId: String,
        val cls: String,
        val period: String,
        val value: Int,
        val blinder: PinGuard,
    ) {
        /**
         * value is widened to Long, and blinder.file must be a TicketBlinder or the cast throws.
         */
        fun wire(): Map<String, Any> = mapOf(
            "keyId" to keyId, "cls" to cls, "period" to period, "value" to value.toLong(),
            "state" to WalletEngine.b64((blinder.file as TicketBlinder).exportState()),
        )
    }

    /*
     * Immutable reserve operation record, keyed by id and orderId and printed as ReserveOp.
     */
    data class ReserveOp(val id: String, val kind: String, val orderId: String, val amount: Long) {
        override fun toString(): String = "ReserveOp(id=$id, kind=$kind, orderId=$orderId, amount=$amount)"
    }

    /*
     * Abstracts a suspending send of an order op's inputs and blinded outputs under its idem key;
     * the answer is the outputs' blind signatures.
     */
    interface ReserveCall {
        suspend fun send(idem: String, inputs: List<*>, outputs: ArrayList<*>): Any?
    }

    /** Wallet failure identified by its [code]. */
    class WalletProblem(val code: String) : Exception(code)

    /*
     * Immutable record of one wallet activity; net, maskedName and checkoutUrl may be null.
     */
    data class Activity(
        val id: String,
        val kind: String,
        val state: String,
        val amount: Long,
        val net: Long?,
        val maskedName: String?,
        val at: Long,
        val checkoutUrl: String?,
    ) {
        /**
         * Prints the short name Activity but still lists every field, with nulls shown as null.
         */
        override fun toString(): String =
            "Activity(id=$id, kind=$kind, state=$state, amount=$amount, net=$net, maskedName=$maskedName, at=$at, checkoutUrl=$checkoutUrl)"
    }
}
