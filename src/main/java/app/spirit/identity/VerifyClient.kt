/*
 * Talks to a phone-verification service over a ReadCapability transport: it discovers which
 * channels run, requests a code after solving proof-of-work puzzles, and redeems that code for a
 * blind-signed ticket. The calls follow an order: requestCode returns the verification id that
 * redeem later spends together with the user's code. Every reply passes through expectOk, so any
 * non-2xx status surfaces as a VerifyException rather than a parse error.
 */
package app.spirit.identity

import app.relay.crypto.CryptoFailure
import app.relay.crypto.Puzzles
import app.relay.crypto.Tickets
import app.relay.network.ReadCapability
import java.io.IOException
import java.util.Base64

/**
 * Client for Spirit's phone verification and ticket issuance endpoints, over any
 * [ReadCapability] transport.
 */
class VerifyClient(val transport: ReadCapability) {
    /** Solves the proof-of-work puzzles Spirit hands out before it sends a code. */
    val solvePuzzles: (String, Int, Int) -> List<*> = Puzzles::solve

    /** Which outbound channels Spirit runs, read from its /v1/channels discovery. */
    data class Channels(
        val whatsapp: Boolean,
        val whatsappSender: String?,
        val sms: Boolean,
        /** Whether either channel reports that Spirit runs in test mode. */
        val test: Boolean,
    )

    suspend fun channels(): Channels {
        val response = transport.request("GET", "/v1/channels", headers = emptyMap(), body = null)
        val json = asObject(Json.parse(response.expectOk()))
        val whatsapp = asObject(json["whatsapp"])
        val sms = asObject(json["sms"])
        /**
         * A blank sender becomes null, and test mode counts if either channel reports it.
         */
        return Channels(
            whatsapp = bool("available", whatsapp),
            whatsappSender = runCatching { optString("sender", whatsapp) }.getOrNull()?.ifBlank { null },
            sms = bool("available", sms),
            test = bool("test", whatsapp) || bool("test", sms),
        )
    }

    /**
     * Request a code on a channel: fetch Spirit's current puzzle challenge, solve every
     * puzzle, and send the phone with the solutions. Returns the verification id to spend
     * in [redeem]. [channel] is "whatsapp" or "sms"; [phone] must be E.164.
     */
    @Throws(VerifyException::class, IOException::class)
    suspend fun requestCode(channel: String, phone: String): String {
        require(channel == "whatsapp" || channel == "sms") { "unknown channel" }
        // Separators are stripped before validation, so "+1 (555) 123-4567" becomes
        // "+15551234567".
        val e164 = phone.filter { it !in charArrayOf(' ', '-', '.', '(', ')') }
        // Requires a plus sign, a first digit from 1 to 9 and then 7 to 14 more digits, so 8 to 15
        // digits in all.
        if (!e164.matches("""^\+[1-9]\d{7,14}$""".toRegex())) {
            throw VerifyException("invalid_phone", 400, null)
        }
        val puzzleResponse = transport.request("GET", "/v1/puzzles", headers = emptyMap(), body = null)
        val puzzle = asObject(Json.parse(puzzleResponse.expectOk()))
        val challenge = string("challenge", puzzle)
        // Count and bits come as JSON integers and are narrowed to Int before the bounds check
        // below.
        val count = long("count", puzzle).toInt()
        val bits = long("bits", puzzle).toInt()
        if (count !in 1..64 || bits !in 1..28 || challenge.length > 200 || challenge.contains('"')) {
            // Refuse puzzle parameters outside sane bounds rather than solving them.
            throw IllegalArgumentException("unreasonable puzzles")
        }
        // The puzzle input binds the challenge, the channel and the phone.
        val nonces = solvePuzzles("$challenge.$channel:$e164", count, bits)
        // The challenge goes back alongside the nonces, and the normalized phone is sent, the same
        // string that went into the puzzle input.
        val body = Json.stringify(
            mapOf(
                "channel" to channel,
                "phone" to e164,
                "proof" to mapOf("challenge" to challenge, "nonces" to nonces),
            ),
        )
        val response = transport.request("POST", "/v1/codes", headers = emptyMap(), body = body)
        return string("verificationId", asObject(Json.parse(response.expectOk())))
    }

    /**
     * Redeem a verified code for one ticket under [ticketKey]: blind a ticket for the key,
     * send {verificationId, code, keyId, blindedMsg}, and finalize the blind signature
     * Spirit returns into the spendable token.
     */
    @Throws(CryptoFailure::class, IOException::class)
    suspend fun redeem(verificationId: String, code: String, ticketKey: ByteArray): String {
        // The blinder holds the blinding state and must be the same object that later finalizes
        // the returned signature.
        val blinder = Tickets.blind(1, ticketKey)
        val body = Json.stringify(
            mapOf(
                "verificationId" to verificationId,
                "code" to code.filter { it.isDigit() },
                "keyId" to base64UrlNoPad(Tickets.keyId(ticketKey)),
                // Unpadded url-safe base64.
                "blindedMsg" to Base64.getUrlEncoder()
                    .withoutPadding().encodeToString(blinder.native_.blindedMessage()),
            ),
        )
        val response = transport.request("POST", "/v1/tickets", headers = emptyMap(), body = body)
        val sig = string("blindSig", asObject(Json.parse(response.expectOk())))
        // Java's URL decoder accepts the signature with or without padding.
        val blindSig = Base64.getUrlDecoder().decode(sig)
        val token = blinder.finalize(blindSig)
        // The finished token is handed back in the same unpadded url-safe base64 as the request
        // fields.
        return base64UrlNoPad(token)
    }

    /**
     * Returns the body of a 2xx response; otherwise throws a [VerifyException] carrying the
     * error code and attempts left from the JSON error body, if it has them.
     */
    fun IdentityResponse.expectOk(): String {
        if (status in 200..299) return body
        // Each field is parsed on its own and failures are swallowed, so a non-JSON body yields
        // code "unknown" with no attempt count. For example, status 400 with
        // {"error":"bad_code","attemptsLeft":2} throws VerifyException("bad_code", 400, 2).
        val errorBody = runCatching { asObject(Json.parse(body)) }.getOrNull()
        val code = errorBody?.let { runCatching { string("error", it) }.getOrNull() } ?: "unknown"
        val attemptsLeft = errorBody?.let { runCatching { long("attemptsLeft", it).toInt() }.getOrNull() }
        throw VerifyException(code, status, attemptsLeft)
    }
}
