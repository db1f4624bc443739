/*
 * Each call re-runs CallToggle with the captured arguments; the composer and the changed
 * flags are not passed on.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

/** Re-runs CallToggle with the stored arguments. */
class CallToggleContent(
    private val label: String,
    private val sublabel: String,
    private val checked: Boolean,
    private val items: List<*>,
    private val onToggle: () -> Unit,
    flags: Int
) : (GapComposer, Int) -> Unit {
    /**
     * Stored as a Short, so only the low 16 bits of flags are kept.
     */
    private val changed: Short = flags.toShort()

    override fun invoke(composer: GapComposer, intText: Int) {
        // CallToggle is ordinary Compose source and finds the composer itself.
        CallToggle(label, sublabel, checked, items, onToggle)
    }
}
