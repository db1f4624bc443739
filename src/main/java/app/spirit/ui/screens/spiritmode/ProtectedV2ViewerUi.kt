/*
 * Holds the immutable state the Protected V2 viewer renders: phase, a strike count against a
 * limit, remaining-time text, progress, a removal reason, title and body text, and save flags.
 * Callers name only what they set; the rest keeps its default.
 */
package app.spirit.ui.screens.spiritmode

/** State shown by the Protected V2 viewer. */
data class ProtectedV2ViewerUi(
    @JvmField val phase: ProtectedV2Phase,
    @JvmField val video: Boolean = false,
    @JvmField val strikes: Int = 0,
    @JvmField val strikeLimit: Int = 3,
    @JvmField val remaining: String = "",
    @JvmField val progress: Float = 0f,
    /** Null unless the media was removed. */
    @JvmField val removed: RemovedReason? = null,
    @JvmField val title: String = "",
    @JvmField val body: String = "",
    /** A verification is running: the verify button shows loading. */
    @JvmField val verifying: Boolean = false,
    /** Spirit Mode needs recovery: the unavailable screen offers it. */
    @JvmField val recovery: Boolean = false,
    @JvmField val canSave: Boolean = false,
    @JvmField val confirmingSave: Boolean = false,
)
