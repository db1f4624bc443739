/*
 * Zero-argument callback for the download confirmation prompt. Variant 0 accepts by setting
 * download and clearing confirmingDownload; any other variant only dismisses the prompt.
 */
package app.spirit.ui.screens.conversation

import app.spirit.ui.screens.profile.TrimActions

internal class ProtectedMediaLambda6(
    private val actions: TrimActions,
    private val ui: ProtectedSendUi,
    private val variant: Byte,
) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0.toByte() -> actions.onStart(ui.copy(download = true, confirmingDownload = false))
            else -> actions.onStart(ui.copy(confirmingDownload = false))
        }
    }
}
