// Local replacements of the app's services: the checks they share, done with the JDK alone —
// proof-of-work puzzles, Ed25519 request signatures, and RSA blind-signed tickets (RFC 9474,
// RSABSSA-SHA384-PSS; ticket = prefix(32) ‖ message ‖ signature(384)).
package stubs.services

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.interfaces.RSAPrivateKey
import java.security.interfaces.RSAPublicKey
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object B64 {
    fun url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun std(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

    /** Either alphabet, padded or not; a malformed value is refused with 400. */
    fun any(text: String): ByteArray = runCatching {
        Base64.getDecoder().decode(text.trim().replace('-', '+').replace('_', '/').trimEnd('='))
    }.getOrElse { fail(400, "bad_encoding") }
}

val random = SecureRandom()
fun randomId(bytes: Int): String = B64.url(ByteArray(bytes).also(random::nextBytes))
fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
fun sha256(text: String): ByteArray = sha256(text.toByteArray(Charsets.UTF_8))
fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
fun same(a: String?, b: String?): Boolean =
    a != null && b != null && MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

private val HEX = Regex("^([0-9a-f]{2})+$")
private fun keyOrSig(text: String, hexLength: Int): ByteArray =
    if (text.length == hexLength && HEX.matches(text)) text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
    else B64.any(text)

/** Checks an Ed25519 signature; the key is 32 raw bytes (base64 or hex), the signature 64 bytes. */
fun ed25519Verify(key: String, message: ByteArray, signature: String?): Boolean = runCatching {
    val raw = keyOrSig(key, 64)
    val sig = keyOrSig(signature ?: return false, 128)
    require(raw.size == 32 && sig.size == 64)
    val prefix = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)
    val public = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(prefix + raw))
    Signature.getInstance("Ed25519").run { initVerify(public); update(message); verify(sig) }
}.getOrDefault(false)

/**
 * Proof-of-work puzzles. A challenge is `v2.<tag>.<count>.<bits>.<expiresMs>.<hex32>.<mac>`, the mac
 * an HMAC under a key made at start, so no challenge needs storing until it is spent. The client
 * returns, for i in 0 until count, the smallest n >= 0 whose SHA-256("$input.$i.$n") has at least
 * `bits` leading zero bits, where input is the challenge joined with what the proof is bound to.
 */
class Puzzles(private val count: Int = 2, private val bits: Int = 8) {
    private val key = ByteArray(32).also(random::nextBytes)
    private val spent = ConcurrentHashMap.newKeySet<String>()

    private fun mac(text: String) =
        B64.url(Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray()))

    fun challenge(tag: String, count: Int = this.count, bits: Int = this.bits): String {
        val body = "v2.$tag.$count.$bits.${System.currentTimeMillis() + 600_000}.${hex(ByteArray(16).also(random::nextBytes))}"
        return "$body.${mac(body)}"
    }

    fun issue(tag: String): Map<String, Any?> {
        val challenge = challenge(tag)
        return mapOf("challenge" to challenge, "count" to count.toLong(), "bits" to bits.toLong())
    }

    /** The count and bits of a challenge of [tag] this service made, still fresh and unspent; spends it. */
    fun open(tag: String, challenge: String?): Pair<Int, Int> {
        val parts = challenge?.split('.') ?: fail(403, "invalid_proof")
        if (parts.size != 7 || parts[0] != "v2" || parts[1] != tag) fail(403, "invalid_proof")
        if (!same(mac(parts.take(6).joinToString(".")), parts[6])) fail(403, "invalid_proof")
        if (parts[4].toLong() < System.currentTimeMillis()) fail(403, "invalid_proof", mapOf("reason" to "expired"))
        if (!spent.add(challenge)) fail(403, "invalid_proof", mapOf("reason" to "reused"))
        return parts[2].toInt() to parts[3].toInt()
    }

    /** Checks a `{challenge, nonces}` proof bound to [bind]; refuses with 403 invalid_proof. */
    fun check(tag: String, proof: Any?, bind: String) {
        val map = proof as? Map<*, *> ?: fail(403, "invalid_proof")
        val challenge = map["challenge"] as? String
        val nonces = (map["nonces"] as? List<*>)?.map { it.toString() } ?: fail(403, "invalid_proof")
        val (count, bits) = open(tag, challenge)
        if (nonces.size != count) fail(403, "invalid_proof")
        nonces.forEachIndexed { i, n ->
            if (!Regex("^[0-9]{1,19}$").matches(n) || zeroBits(sha256("$challenge.$bind.$i.$n")) < bits) fail(403, "invalid_proof")
        }
    }

    companion object {
        fun zeroBits(digest: ByteArray): Int {
            var zeros = 0
            for (b in digest) {
                val v = b.toInt() and 0xff
                if (v == 0) zeros += 8 else return zeros + Integer.numberOfLeadingZeros(v) - 24
            }
            return zeros
        }
    }
}

/** An RSA-3072 issuer key made at start: blind signing, plain PSS signing and ticket checks. */
class TicketKey(val name: String) {
    private val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(3072) }.generateKeyPair()
    private val public = pair.public as RSAPublicKey
    private val private = pair.private as RSAPrivateKey
    private val spent = ConcurrentHashMap.newKeySet<String>()
    val spki: ByteArray = public.encoded
    /** Standard base64 of the SubjectPublicKeyInfo DER: the value of the app's `*Spki` settings. */
    val spkiBase64: String = B64.std(spki)
    /** b64url(SHA-256(spki)), the `keyId` clients send. */
    val keyId: String = B64.url(sha256(spki))

    /** RFC 9474 BlindSign: s = m^d mod n, checked by s^e mod n == m. */
    fun blindSign(blinded: ByteArray): ByteArray {
        val m = BigInteger(1, blinded)
        if (blinded.size != 384 || m >= public.modulus) fail(400, "bad_blinded_message")
        val s = m.modPow(private.privateExponent, public.modulus)
        check(s.modPow(public.publicExponent, public.modulus) == m)
        return fixed(s)
    }

    /** Signs `prefix ‖ message` in the ticket layout, as the app checks a key list. */
    fun sign(message: ByteArray): ByteArray {
        val signed = ByteArray(32).also(random::nextBytes) + message
        return signed + pss().run { initSign(private); update(signed); sign() }
    }

    /**
     * Whether [ticket] is `prefix(32) ‖ message ‖ signature(384)` signed by this key, with the
     * message equal to [expected] when one is given.
     */
    fun verify(ticket: ByteArray, expected: ByteArray? = null): Boolean = runCatching {
        if (ticket.size < 416) return false
        val signed = ticket.copyOfRange(0, ticket.size - 384)
        if (expected != null && !signed.copyOfRange(32, signed.size).contentEquals(expected)) return false
        pss().run { initVerify(public); update(signed); verify(ticket.copyOfRange(signed.size, ticket.size)) }
    }.getOrDefault(false)

    /** Marks [ticket] spent; false when it already was. */
    fun spend(ticket: ByteArray): Boolean = spent.add(B64.url(sha256(ticket)))

    /** The registration-ticket message `"SPIRIT-REG-v1" ‖ purpose ‖ SHA-256(spki)`. */
    fun registration(purpose: Int): ByteArray = "SPIRIT-REG-v1".toByteArray() + byteArrayOf(purpose.toByte()) + sha256(spki)

    private fun pss() = Signature.getInstance("RSASSA-PSS").apply {
        setParameter(PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, 48, 1))
    }

    private fun fixed(value: BigInteger): ByteArray {
        val raw = value.toByteArray()
        return if (raw.size == 384) raw else if (raw.size > 384) raw.copyOfRange(raw.size - 384, raw.size) else ByteArray(384 - raw.size) + raw
    }
}
