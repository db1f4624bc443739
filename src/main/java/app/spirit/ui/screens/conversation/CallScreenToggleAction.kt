/*
 * Each call reads a Boolean callback from the target's clock or runnableScheduler and passes it
 * the negated mute or speaker flag.
 */
package app.spirit.ui.screens.conversation

import androidx.work.Configuration

/** Flips mute (kind 0) or speaker by passing the toggled state to the stored callback. */
class CallScreenToggleAction(
    private val target: Configuration,
    private val ui: CallScreenUi,
    private val kind: Byte
) : () -> Unit {
    override fun invoke() {
        val binderTarget = target
        // Kind 0 means mute; any other value means speaker.
        when (kind.toInt()) {
            0 -> {
                val lambda = binderTarget.clock as (Boolean) -> Unit
                // If ui.muted is false, the callback receives true.
                lambda.invoke(!ui.muted)
            }
            else -> {
                val lambda = binderTarget.runnableScheduler as (Boolean) -> Unit
                lambda.invoke(!ui.speaker)
            }
        }
    }
}
