/*
 * Replays a chip composable on recomposition by storing the chip's arguments once. When invoked,
 * it picks one of two chip functions by classId, and both take the same parameter order.
 */
package app.spirit.ui.screens.profile

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

// Recomposition callback: classId 0 re-invokes FilterChip, any other value ChoiceChip.
class ChipRestartLambda(
    private val labels: String,
    private val description: Boolean,
    private val modifier: Modifier,
    private val onClick: () -> Unit,
    changed: Int,
    defaults: Int,
    private val classId: Byte
): Function2<GapComposer, Int, Unit> {
    /**
     * The flags are stored as bytes, so only the low eight bits of the constructor's changed and
     * defaults values are kept. They are widened back to Int on every replay.
     */
    private val changedFlags: Byte = changed.toByte()
    private val defaultFlags: Byte = defaults.toByte()
    override fun invoke(
        composer: GapComposer,
        changed: Int
    ) {
        when (classId) {
            0.toByte() -> app.spirit.ui.screens.profile.FilterChip(modifier, labels, onClick, description)
            else -> app.spirit.ui.screens.services.ChoiceChip(labels, description, modifier, onClick)
        }
    }
}
