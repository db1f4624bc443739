// Local replacement of the update service (stands in for the remote update server): serves the
// manifest of the release last published, signed with an Ed25519 key made at start, and the
// release's bytes by their hash. Nothing is published until publish() is called.
package stubs.services

import java.security.KeyPairGenerator
import java.security.Signature

class Update : Service("update") {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /** The raw 32-byte Ed25519 public key, standard base64: what the app checks manifests with. */
    val publicKey: String = B64.std(pair.public.encoded.copyOfRange(12, 44))
    private var manifest: String? = null
    private var signature: String? = null
    private val files = HashMap<String, ByteArray>()

    fun publish(versionCode: Long, versionName: String, apk: ByteArray) = synchronized(this) {
        val hash = hex(sha256(apk))
        files[hash] = apk
        val text = Json.write(mapOf(
            "versionCode" to versionCode, "versionName" to versionName, "size" to apk.size.toLong(),
            "sha256" to hash, "url" to "$url/v1/files/$hash",
        ))
        manifest = text
        signature = B64.std(Signature.getInstance("Ed25519").run { initSign(pair.private); update(text.toByteArray()); sign() })
    }

    init {
        on("GET", "/v1/manifest") { c -> c.json(200, "manifest" to (manifest ?: fail(404, "no_update")), "signature" to signature) }
        on("GET", "/v1/files/{hash}") { c -> c.reply(200, files[c.params[0]] ?: fail(404, "not_found"), "application/vnd.android.package-archive") }
    }
}
