/*
 * File helpers of the Spirit keyring that the optimizer placed under this name: write replaces a
 * file atomically through a temporary sibling, shred overwrites a file with zeros before deleting
 * it. field and number read one value of a service's JSON reply (null when it is missing, of
 * another type, or the reply isn't JSON).
 */
package androidx.tracing

import app.spirit.identity.ChatAddress
import app.spirit.identity.Json
import app.spirit.identity.ShopChatBundle
import java.io.File
import java.time.Instant
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object Trace {
    @JvmStatic
    fun write(file: File, bytes: ByteArray) {
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeBytes(bytes)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @JvmStatic
    fun shred(file: File) {
        if (!file.exists()) return
        runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
        file.delete()
    }

    /**
     * Opens a shop's chat bundle as the shop publishes it (signShopChat): {"bundle": its JSON text,
     * "signature": Ed25519 over "spirit-market-chat-v1\u0000" and that text}. Null unless the
     * signature verifies under the shop's ed25519 [chatKey], the text is of the bundle format and
     * names [shopId], and the bundle has not expired at [now].
     */
    @JvmStatic
    fun open(raw: String, shopId: String, chatKey: String, now: Long): ShopChatBundle? = runCatching {
        @Suppress("UNCHECKED_CAST")
        val envelope = Json.parse(raw) as Map<String, Any?>
        val text = envelope["bundle"] as String
        val signature = lenientBase64(envelope["signature"] as String)
        val key = lenientBase64(chatKey)
        require(key.size == 32 && signature.size == 64)
        // A raw ed25519 key wrapped in its fixed X.509 prefix.
        val spki = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00) + key
        val verifier = Signature.getInstance("Ed25519")
        verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki)))
        verifier.update("spirit-market-chat-v1\u0000".toByteArray(Charsets.UTF_8) + text.toByteArray(Charsets.UTF_8))
        if (!verifier.verify(signature)) return@runCatching null
        @Suppress("UNCHECKED_CAST")
        val o = Json.parse(text) as Map<String, Any?>
        require(o["format"] == "spirit-order-chat-v1")
        @Suppress("UNCHECKED_CAST")
        fun map(key: String) = o[key] as Map<String, Any?>
        fun address(key: String) = ChatAddress(map(key)["mailboxId"] as String, map(key)["writeToken"] as String)
        val fallback = map("fallbackKey")
        ShopChatBundle(
            o["shopId"] as String, (o["version"] as Number).toLong(), Instant.parse(o["expires"] as String).toEpochMilli(),
            o["identityKey"] as String, o["signingKey"] as String, fallback["keyId"] as String,
            fallback["publicKey"] as String, fallback["signature"] as String, address("orderInbox"), address("enquiryInbox"),
        ).takeIf { it.shopId == shopId && it.expiresMs > now }
    }.getOrNull()

    /** A rect with each edge rounded to the nearest whole pixel (Compose's roundToIntRect, merged in here). */
    @JvmStatic
    fun roundToIntRect(rect: androidx.compose.ui.geometry.Rect) = androidx.compose.ui.unit.IntRect(
        Math.round(rect.left), Math.round(rect.top), Math.round(rect.right), Math.round(rect.bottom))

    /** Standard or URL-safe Base64, padded or not. */
    private fun lenientBase64(text: String): ByteArray {
        val normal = text.trim().replace('-', '+').replace('_', '/').trimEnd('=')
        return Base64.getDecoder().decode(normal + "=".repeat((4 - normal.length % 4) % 4))
    }

    internal fun field(body: String, name: String): String? =
        (runCatching { Json.parse(body) }.getOrNull() as? Map<*, *>)?.get(name) as? String

    internal fun number(body: String, name: String): Long? =
        ((runCatching { Json.parse(body) }.getOrNull() as? Map<*, *>)?.get(name) as? Number)?.toLong()
}
