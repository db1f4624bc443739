// Local replacement of the update service (stands in for the remote update server): serves the
// manifest of the release last published (the app's UpdateManifest fields), signed with an Ed25519
// key made at start, and the release's bytes by their file name. Nothing is published until publish() is called.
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

    private var sequence = 0L

    /**
     * Publishes [apk] as release [versionCode] of [applicationId] on [channel], valid for 30 days,
     * and serves it under its file name.
     */
    fun publish(
        applicationId: String, versionCode: Long, versionName: String, apk: ByteArray,
        channel: String = "stable", minSdk: Int = 26, minVersionCode: Long = 0, features: List<String> = emptyList(),
    ) = synchronized(this) {
        val file = "spirit-$versionCode.apk"
        files[file] = apk
        val now = java.time.Instant.now()
        val text = Json.write(mapOf(
            "channel" to channel, "applicationId" to applicationId, "sequence" to ++sequence,
            "issued" to now.toString(), "expires" to now.plusSeconds(30L * 86_400).toString(),
            "versionCode" to versionCode, "versionName" to versionName, "minSdk" to minSdk.toLong(),
            "size" to apk.size.toLong(), "sha256" to hex(sha256(apk)), "signerSha256" to hex(sha256(pair.public.encoded)),
            "file" to file, "notes" to "", "minVersionCode" to minVersionCode, "features" to features,
        ))
        manifest = text
        signature = B64.std(Signature.getInstance("Ed25519").run { initSign(pair.private); update(text.toByteArray()); sign() })
    }

    init {
        on("GET", "/v1/manifest") { c -> c.json(200, "manifest" to (manifest ?: fail(404, "no_update")), "signature" to signature) }
        on("GET", "/v1/files/{file}") { c -> c.reply(200, files[c.params[0]] ?: fail(404, "not_found"), "application/vnd.android.package-archive") }
    }
}
