/*
 * The optimizer merged several of the app's small classes into this name. Written here are the
 * roles the screens use: the photo viewer's preview (the message and its image bytes, which
 * ConversationUiState.viewer holds) and the offset mapping of AtPrefixTransformation (kind 6: one
 * "@" shown before the stored text). The image loader, attemptWith and the Dagger delegate roles
 * are not written yet.
 */
package okhttp3

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping

class ConnectionPool private constructor(
    @JvmField val messageId: String?,
    @JvmField val bytes: ByteArray?,
    private val original: AnnotatedString?,
) : OffsetMapping {
    /** The photo viewer's preview of [messageId]'s image. */
    constructor(messageId: String, bytes: ByteArray) : this(messageId, bytes, null)

    /** The "@"-prefix offset mapping over [text] (kind 6). */
    constructor(text: AnnotatedString, kind: Byte) : this(null, null, text)

    /** The image loader of a page's pictures ([kind] 1: gallery and shop pages). */
    constructor(kind: Byte) : this(null, null, null)

    override fun originalToTransformed(offset: Int): Int = offset + 1

    override fun transformedToOriginal(offset: Int): Int = (offset - 1).coerceIn(0, original?.length ?: 0)
}
