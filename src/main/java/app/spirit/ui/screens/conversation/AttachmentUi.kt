/*
 * Holds one attachment's display state: kind, label, thumbnail bytes, aspect ratio, readiness and
 * failure.
 */
package app.spirit.ui.screens.conversation

/** UI state for one attachment. */
data class AttachmentUi(
    val kind: AttachmentKindUi,
    val label: String,
    val thumbnail: ByteArray?,
    val aspect: Float,
    val ready: Boolean,
    val failed: Boolean,
) {
    /**
     * Prints only the kind.
     */
    override fun toString(): String = "AttachmentUi($kind)"
}
