/*
 * One item of a profile gallery as it is stored and shared: its kind and caption, whether it is
 * public, its size and length, and for a private item the sealed media and thumbnail keys, the
 * token that fetches it and the viewing limits a protected item carries. wire() leaves out what
 * is absent, and parse reads that form back.
 */
package app.spirit.identity

import java.util.Base64

class GalleryEntry(
    @JvmField val id: String,
    @JvmField val kind: GalleryKind,
    @JvmField val public: Boolean,
    @JvmField val caption: String?,
    @JvmField val allowDownload: Boolean,
    @JvmField val durationMs: Long,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val media: GallerySealed?,
    @JvmField val thumb: GallerySealed?,
    @JvmField val token: String?,
    @JvmField val policy: ProtectedMediaPolicy?,
) {
    fun wire(): Map<String, Any?> = mapOf(
        "id" to id,
        "kind" to kind.wire,
        "public" to public,
        "caption" to caption,
        "allowDownload" to allowDownload,
        "durationMs" to durationMs,
        "width" to width.toLong(),
        "height" to height.toLong(),
        "media" to media?.`wire$identity_client`(),
        "thumb" to thumb?.`wire$identity_client`(),
        "token" to token,
        "policy" to policy?.`wire$identity_client`(),
    ).filterValues { it != null }

    // The sealed keys and the token fetch and open the item, so they stay out of logs.
    override fun toString() = "GalleryEntry($id, $kind, public=$public, redacted)"

    companion object {
        fun parse(wire: Map<String, Any?>): GalleryEntry = GalleryEntry(
            wire.string("id"),
            GalleryKind.ofWire(wire.string("kind")),
            wire.bool("public"),
            wire.optString("caption"),
            wire.bool("allowDownload"),
            wire.long("durationMs"),
            wire.long("width").toInt(),
            wire.long("height").toInt(),
            wire["media"]?.let { sealed(it.asObject()) },
            wire["thumb"]?.let { sealed(it.asObject()) },
            wire.optString("token"),
            wire["policy"]?.let { ProtectedMediaPolicy.fromWire(it.asObject()) },
        )

        private fun sealed(wire: Map<String, Any?>) = GallerySealed(
            Base64.getDecoder().decode(wire.string("key")),
            Base64.getDecoder().decode(wire.string("digest")),
            wire.long("size"),
        )
    }
}
