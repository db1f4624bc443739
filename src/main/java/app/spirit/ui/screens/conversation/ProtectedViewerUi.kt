/*
 * Immutable value describing what a protected viewer shows: its phase, title and body text, a
 * progress number and whether saving is allowed, with value-based equality, hashing and text form.
 */
package app.spirit.ui.screens.conversation

/** Title, body, progress and canSave default to empty, empty, 0 and false; phase always comes from the caller. */
data class ProtectedViewerUi(
    @JvmField val phase: ProtectedPhase,
    @JvmField val title: String = "",
    @JvmField val body: String = "",
    @JvmField val progress: Float = 0f,
    @JvmField val canSave: Boolean = false,
)
