/*
 * Validates a profile gallery when it is built and converts it to a wire map. The init block
 * throws IllegalArgumentException when any limit is broken, and uses GalleryText to check the name
 * and bio, so every instance already meets these limits; wire() then drops absent fields.
 */
package app.spirit.identity

/** The profile gallery and its validation rules. */
class GalleryShare(
    val version: Long,
    val displayName: String?,
    val bio: String?,
    val cover: GalleryEntry?,
    val shop: GalleryShop?,
    val items: List<GalleryEntry>,
) {
    init {
        require(version >= 1) { "version" }
        // Total cap; photos and videos are also capped separately below.
        require(items.size <= 26) { "items" }
        require(items.count { it.kind == GalleryKind.Photo } <= 20 &&
            items.count { it.kind == GalleryKind.Video } <= 6) { "quota" }
        require(items.map { it.id }.toSet().size == items.size) { "duplicate items" }
        // The text must already be clean: a name that is untrimmed, multi-line or over 40 code
        // points fails, because clean returns null or a different string.
        displayName?.let { require(GalleryText.clean(it, 40, multiline = false) == it) { "name" } }
        bio?.let { require(GalleryText.clean(it, 160, multiline = true) == it) { "bio" } }
        cover?.let { require(it.kind == GalleryKind.Photo && it.policy == null) { "cover" } }
    }

    // Profile content is redacted; only the version and item count are printed.
    override fun toString() = "GalleryShare(v$version, ${items.size} items, redacted)"

    /** Wire form of the gallery, with null fields left out. */
    @JvmName("wire\$identity_client")
    internal fun wire(): Map<String, Any?> = mapOf(
        "version" to version,
        "name" to displayName,
        "bio" to bio,
        "cover" to cover?.wire(),
        "shop" to shop?.let { mapOf("id" to it.shopId, "handle" to it.handle) },
        "items" to items.map { it.wire() },
    ).filterValues { it != null }

    companion object {
        /** Reads the form wire() writes; the init block checks the limits again. */
        fun parse(wire: Map<String, Any?>): GalleryShare = GalleryShare(
            wire.long("version"),
            wire.optString("name"),
            wire.optString("bio"),
            wire["cover"]?.let { GalleryEntry.parse(it.asObject()) },
            wire["shop"]?.asObject()?.let { GalleryShop(it.string("id"), it.string("handle")) },
            (wire["items"] as? List<*>).orEmpty().map { GalleryEntry.parse(it.asObject()) },
        )
    }
}
