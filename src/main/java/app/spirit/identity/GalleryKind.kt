/*
 * The two kinds of gallery item, with their wire names.
 */
package app.spirit.identity

enum class GalleryKind(@JvmField val wire: String) {
    Photo("photo"),
    Video("video");

    companion object {
        fun ofWire(wire: String): GalleryKind =
            entries.firstOrNull { it.wire == wire } ?: throw IdentityProtocolException("unknown gallery kind")
    }
}
