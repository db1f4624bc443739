/*
 * The PIN layer: seals a secret under a PIN with the tuned cost parameters, and opens it again.
 * Every native failure, a wrong PIN among them, comes out as a CryptoFailure. Also holds the codec
 * of own gallery rows (encodeOwn/decodeOwn), of the backed-up gallery index (decodeBackup) and the
 * reader of stored review records (decode), and the stay-connected service's notification (connected).
 */
package app.relay.crypto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import app.spirit.messenger.staging.R
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryOwnEntry
import app.spirit.identity.Json
import app.spirit.identity.asObject
import app.spirit.identity.bool
import app.spirit.identity.long

import app.relay.crypto.native_.CryptoException
import app.relay.crypto.native_.Relay_cryptoKt
import app.relay.storage.LocalKeyManager
import app.spirit.identity.ReviewRecord
import app.spirit.identity.ReviewToken
import java.util.Base64

object PinLayer {
    fun seal(pin: CharArray, params: LocalKeyManager.PinParams, secret: ByteArray): ByteArray =
        withPin(pin) { Relay_cryptoKt.pinSeal_G2O0Dqo(it, params.memoryCost, params.timeCost, params.parallelism, secret.copyOf()) }

    fun open(pin: CharArray, sealed: ByteArray): ByteArray = withPin(pin) { Relay_cryptoKt.pinOpen(it, sealed.copyOf()) }

    /** A gallery_own row's data: the entry's wire form with its cover flag, position and time added. */
    fun encodeOwn(own: GalleryOwnEntry): String = Json.stringify(mapOf(
        "entry" to own.entry.wire(),
        "cover" to own.cover,
        "position" to own.position,
        "at" to own.addedAt,
    ))

    fun decodeOwn(data: String): GalleryOwnEntry = Json.parse(data).asObject().let {
        GalleryOwnEntry(GalleryEntry.parse(it["entry"].asObject()), it.bool("cover"), it.long("position"), it.long("at"))
    }

    /** The backed-up gallery index: own entries and the gallery settings carried with them. */
    fun decodeBackup(index: String): Pair<List<GalleryOwnEntry>, Map<String, String>> = Json.parse(index).asObject().let { bundle ->
        (bundle["entries"] as? List<*>).orEmpty().map { decodeOwn(Json.stringify(it.asObject())) } to
            bundle["settings"].asObject().mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
    }

    /** Runs [block] with the PIN's UTF-8 bytes, wiped afterwards. */
    private inline fun <T> withPin(pin: CharArray, block: (ByteArray) -> T): T {
        val bytes = Charsets.UTF_8.encode(java.nio.CharBuffer.wrap(pin)).let { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) } }
        return try {
            block(bytes)
        } catch (e: CryptoException) {
            throw CryptoFailure(CryptoFailure.Reason.valueOf(e.javaClass.simpleName))
        } finally {
            bytes.fill(0)
        }
    }

    /**
     * Reads a stored review record written by ReviewRecord.encode; null for no record and for
     * anything that does not read as one.
     */
    @JvmStatic
    fun decode(raw: String?): ReviewRecord? {
        if (raw == null) return null
        return runCatching {
            @Suppress("UNCHECKED_CAST")
            val o = Json.parse(raw) as Map<String, Any?>
            val b64 = Base64.getUrlDecoder()
            when (o["state"]) {
                "posted" -> ReviewRecord.Posted.INSTANCE
                "requested" -> ReviewRecord.Requested(
                    o["listingId"] as String, o["keyId"] as String,
                    b64.decode(o["serial"] as String), b64.decode(o["blind"] as String),
                )
                "ready" -> {
                    // The token is stored as JSON text inside the record, so it is parsed again.
                    @Suppress("UNCHECKED_CAST")
                    val t = Json.parse(o["token"] as String) as Map<String, Any?>
                    ReviewRecord.Ready(
                        ReviewToken(
                            t["listingId"] as String, t["keyId"] as String?,
                            b64.decode(t["serial"] as String), b64.decode(t["finished"] as String),
                        ),
                    )
                }
                else -> null
            }
        }.getOrNull()
    }

    /** The ongoing notification of the stay-connected service, on its own quiet channel. */
    fun connected(context: Context): Notification {
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel("stay_connected", "Staying connected", NotificationManager.IMPORTANCE_MIN),
        )
        return Notification.Builder(context, "stay_connected")
            .setSmallIcon(R.drawable.ic_stat_spirit)
            .setContentTitle("Spirit")
            .setContentText("Staying connected for new messages.")
            .setOngoing(true)
            .build()
    }
}
