/*
 * What a chat message tells the peer about an uploaded attachment: where the encrypted blob is,
 * the token that downloads it, the key and digest that open and check it, and what it holds.
 * wire() is the "attachment" object of ATTACHMENT and PROTECTED_MEDIA messages, optional fields
 * left out when absent.
 */
package app.spirit.identity

class AttachmentDescriptor(
    @JvmField val kind: AttachmentKind,
    @JvmField val blob: String,
    @JvmField val token: String,
    @JvmField val key: String,
    @JvmField val digest: String,
    @JvmField val size: Long,
    @JvmField val blobSize: Long,
    @JvmField val mime: String,
    @JvmField val name: String?,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val durationMs: Long,
    @JvmField val thumbnail: String?,
) {
    @JvmName("wire\$identity_client")
    internal fun wire(): Map<String, Any?> = mapOf(
        "kind" to kind.wire,
        "blob" to blob,
        "token" to token,
        "key" to key,
        "digest" to digest,
        "size" to size,
        "blobSize" to blobSize,
        "mime" to mime,
        "name" to name,
        "width" to width.toLong(),
        "height" to height.toLong(),
        "durationMs" to durationMs,
        "thumbnail" to thumbnail,
    ).filterValues { it != null }

    // The token and key open the blob, so they stay out of logs.
    override fun toString() = "AttachmentDescriptor($kind, $size bytes, redacted)"

    companion object {
        /** Reads back the map wire() writes. */
        fun parse(wire: Map<String, Any?>) = AttachmentDescriptor(
            AttachmentKind.ofWire(wire.string("kind")), wire.string("blob"), wire.string("token"),
            wire.string("key"), wire.string("digest"), wire.long("size"), wire.long("blobSize"),
            wire.string("mime"), wire.optString("name"), (wire["width"] as? Long ?: 0L).toInt(),
            (wire["height"] as? Long ?: 0L).toInt(), wire["durationMs"] as? Long ?: 0L, wire.optString("thumbnail"),
        )
    }
}
