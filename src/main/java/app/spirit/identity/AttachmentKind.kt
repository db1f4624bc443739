/*
 * The kinds of file a chat attachment carries, each with the name it has on the wire.
 */
package app.spirit.identity

enum class AttachmentKind(val wire: String) {
    Photo("photo"),
    Voice("voice"),
    File("file"),
    Video("video");

    companion object {
        fun ofWire(wire: String): AttachmentKind =
            entries.firstOrNull { it.wire == wire } ?: throw IdentityProtocolException("unknown attachment kind")
    }
}
