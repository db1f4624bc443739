/*
 * Stores, fetches and deletes one backup blob per locator through the transport, sending blobs as
 * unpadded base64url and decoding them on return. store tries a plain PUT first and only on a 403
 * solves a proof-of-work and repeats the PUT with it, while fetch always solves a proof before its
 * POST. solveProof gets a challenge for a purpose, then counts nonces up from zero until a SHA-256
 * digest has enough leading zero bits. Any non-2xx answer not handled as a special case goes
 * through expectOk, which throws with the status and the server's error text.
 */
package app.spirit.identity

import app.relay.network.ReadCapability

import com.google.zxing.WriterException

import java.security.MessageDigest
import java.util.Base64

/**
 * Backup client: stores, fetches and deletes one blob per locator, solving a
 * proof-of-work challenge where the server asks for one.
 */
class BackupClient(val transport: ReadCapability) {
  /** Stores the blob at [locator], retrying with a proof-of-work on 403. */
  suspend fun store(locator: String, writeSecret: String, blob: ByteArray) {
    // Encoded once and reused by both PUT attempts.
    val b64 = Base64.getUrlEncoder().withoutPadding().encodeToString(blob)
    val quick = transport.request(
      "PUT",
      "/v1/backups/$locator",
      body =
        Json.stringify(
          mapOf(
            "writeSecret" to writeSecret,
            "blob" to b64,
          ),
        ),
    )
    if (quick.status in 200..299) return
    // Any failure other than 403 is raised; 403 is retried with a proof bound to the locator.
    if (quick.status != 403) expectOk(quick)
    // The proof uses purpose "create" and is bound to the locator string.
    val proof = solveProof("create", locator)
    expectOk(
      transport.request(
        "PUT",
        "/v1/backups/$locator",
        body =
          Json.stringify(
            mapOf(
              "writeSecret" to writeSecret,
              "blob" to b64,
              "proof" to proof,
            ),
          ),
      ),
    )
  }

  /** Fetches the blob for [locator]; null when the server answers 404. */
  suspend fun fetch(locator: String): ByteArray? {
    // Every fetch costs a challenge round trip plus the nonce search.
    val proof = solveProof("fetch", locator)
    val res =
      transport.request(
        "POST",
        "/v1/backups/fetch",
        body = Json.stringify(mapOf("locator" to locator, "proof" to proof)),
      )
    // Checked before expectOk so a missing backup yields null instead of an exception.
    if (res.status == 404) return null
    val b64 = Json.parse(expectOk(res)).asObject().string("blob")
    // A malformed blob raises "bad blob" rather than the decoder's own exception.
    return runCatching { Base64.getUrlDecoder().decode(b64) }.getOrElse { error("bad blob") }
  }

  /** Deletes the blob at [locator] using its write secret. */
  suspend fun delete(locator: String, writeSecret: String) {
    val res =
      transport.request(
        "DELETE",
        "/v1/backups/$locator",
        body = Json.stringify(mapOf("writeSecret" to writeSecret)),
      )
    if (res.status == 401) return // 401 is treated as done
    expectOk(res)
  }

  private suspend fun solveProof(purpose: String, bind: String): Map<String, String> {
    val res = transport.request("GET", "/v1/challenge?purpose=$purpose")
    val o = Json.parse(expectOk(res)).asObject()
    val challenge = o.string("challenge")
    val difficulty = o.long("difficulty").toInt()
    // Expected work doubles per bit, so 28 means about 268 million hashes on average.
    require(difficulty in 1..28) { "unreasonable difficulty" }
    val md = MessageDigest.getInstance("SHA-256")
    var n = 0L
    while (true) {
      // Input is challenge, bind and nonce joined by dots, e.g. "c.loc.0", then "c.loc.1".
      val digest = md.digest("$challenge.$bind.$n".toByteArray())
      // Count the leading zero bits of the digest.
      var zeros = 0
      for (b in digest) {
        val v = b.toInt() and 0xff
        if (v == 0) {
          zeros += 8
        } else {
          // The int holds the byte in its low 8 bits, so 24 is subtracted; e.g. 0x1f gives 27 - 24
          // = 3.
          zeros += Integer.numberOfLeadingZeros(v) - 24
          break
        }
      }
      if (zeros >= difficulty) return mapOf("challenge" to challenge, "nonce" to n.toString())
      n++
    }
  }

  private companion object {
    fun expectOk(res: IdentityResponse): String {
      if (res.status !in 200..299) {
        // A body that is not JSON or has no "error" string falls back to "unknown".
        val err = runCatching { Json.parse(res.body).asObject().string("error") }.getOrNull() ?: "unknown"
        throw WriterException("backup error ${res.status} $err")
      }
      return res.body
    }
  }
}
