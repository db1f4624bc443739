/*
 * Finishes whatever press pressState holds and tells the interaction source how it ended; nothing
 * happens when no press is pending.
 */
package app.spirit.messenger.data

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState

/**
 * Ends a pending press: emits its Release (or Cancel when it wasn't released) to the interaction
 * source, if there is one, and clears the pressed state.
 */
internal class PressReleaseBlock(
    private val pressState: MutableState<PressInteraction.Press?>,
    private val released: Boolean,
    private val interactionSource: MutableInteractionSource?,
) {
    suspend fun run() {
        pressState.value?.let { start ->
            val closing: Interaction = if (released) PressInteraction.Release(start) else PressInteraction.Cancel(start)
            interactionSource?.emit(closing)
            // The state is cleared even without an interaction source, because the null-safe emit
            // call is simply skipped.
            pressState.value = null
        }
    }
}
