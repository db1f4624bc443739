/*
 * Keeps an attachment's bytes in memory alongside its MIME type and optional name.
 */
package app.spirit.messenger.data

/**
 * Прочитанное вложение (в памяти). Байты не выводятся в [toString].
 */
class AttachmentContent(
    val mime: String,
    val bytes: ByteArray,
    val name: String?,
) {
    override fun toString(): String = "AttachmentContent($mime, redacted)"

    /** Затирает байты вложения нулями. */
    fun wipe() {
        // Zeroes the array in place, so anyone else holding this same array also sees zeros.
        java.util.Arrays.fill(bytes, 0)
    }
}
