/*
 * Draws one studio step for `ui` and `actions`: kind 0 shows `Flow`, and any other kind shows
 * `Results`.
 */
package app.spirit.ui.screens.profile

import androidx.compose.runtime.Composable

internal class AvatarStudioStepContent(
    private val ui: AvatarStudioUi,
    private val actions: AvatarStudioActions,
    unused: Int,
    private val kind: Byte,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        when (kind.toInt()) {
            0 -> Flow(ui, actions)
            else -> Results(ui, actions)
        }
    }
}
