/*
 * Models evidence as a sealed hierarchy of messages, files and statements, so when-expressions
 * over it can be exhaustive.
 */
package app.spirit.identity

sealed class EvidenceItem {
    data class Message(
        val wireId: String?,
        val fromMe: Boolean,
        val at: Long,
        val text: String,
    ) : EvidenceItem()

    class File(val name: String, val bytes: ByteArray, val mime: String) : EvidenceItem() {
        /**
         * File is not a data class, so equality is by identity, and toString omits the name and
         * the contents.
         */
        override fun toString() = "EvidenceItem.File($mime, ${bytes.size} bytes)"
    }

    data class Statement(val text: String) : EvidenceItem()
}
