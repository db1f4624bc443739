// Local replacement of the phone verification service (stands in for the remote verify server and
// its SMS sender): a puzzle-guarded code request makes a six-digit code that is printed, and kept
// in [codes], where a person reads it in place of an SMS; the right code redeems one blind-signed
// phone ticket.
package stubs.services

class Verify(private val puzzles: Puzzles, private val phone: TicketKey) : Service("verify") {
    class Pending(val phone: String, val code: String, val expiresAt: Long) {
        var attemptsLeft = 3
    }

    private val pending = HashMap<String, Pending>()
    private val sent = HashMap<String, ArrayList<Long>>()
    /** The latest code sent to each phone number, for the start to show. */
    val codes = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** Told of each code as it is sent, in place of an SMS; prints it by default. */
    @Volatile var onCode: (phone: String, code: String) -> Unit = { p, code -> println("[verify] SMS to $p: your code is $code") }

    init {
        on("GET", "/v1/channels") { c ->
            c.json(200, "whatsapp" to mapOf("available" to false, "test" to true), "sms" to mapOf("available" to true, "test" to true))
        }
        on("GET", "/v1/puzzles") { c -> c.json(200, puzzles.issue("verify")) }
        on("POST", "/v1/codes") { c ->
            val channel = c.body.str("channel")
            val number = c.body.str("phone")
            if (!PHONE.matches(number)) fail(400, "invalid_phone")
            if (channel != "sms") fail(400, "channel_unavailable")
            puzzles.check("verify", c.body.opt("proof"), "$channel:$number")
            val now = System.currentTimeMillis()
            val recent = sent.getOrPut(number) { ArrayList() }.apply { removeIf { it < now - 3_600_000 } }
            if (recent.size >= 5) fail(429, "rate_limited")
            recent += now
            val code = "%06d".format(random.nextInt(1_000_000))
            val id = randomId(16)
            pending[id] = Pending(number, code, now + 10 * 60_000)
            codes[number] = code
            onCode(number, code)
            c.json(200, "verificationId" to id)
        }
        on("POST", "/v1/tickets") { c ->
            val id = c.body.str("verificationId")
            val entry = pending[id] ?: fail(400, "code_expired")
            if (entry.expiresAt < System.currentTimeMillis() || entry.attemptsLeft <= 0) {
                pending.remove(id)
                fail(400, "code_expired")
            }
            if (!same(c.body.str("code"), entry.code)) {
                entry.attemptsLeft--
                fail(400, "wrong_code", mapOf("attemptsLeft" to entry.attemptsLeft.toLong()))
            }
            if (c.body.str("keyId") != phone.keyId) fail(400, "unknown_key")
            val sig = B64.url(phone.blindSign(B64.any(c.body.str("blindedMsg"))))
            pending.remove(id)
            c.json(200, "blindSig" to sig)
        }
    }

    companion object {
        val PHONE = Regex("^\\+[1-9]\\d{7,14}$")
    }
}
