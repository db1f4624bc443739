/*
 * Each call re-runs CallToggle with the captured arguments, the given composer and recomputed
 * changed flags.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater

/** Re-runs CallToggle with the stored arguments and updated changed flags. */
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
        // Sets bit 0 first, so 6 becomes 7; the Int argument is ignored.
        val flags = Updater.updateChangedFlags(changed.toInt() or 1)
        CallToggle(label, sublabel, checked, items, onToggle, composer, flags)
    }
}
