/*
 * Zero-argument callback for the download confirmation prompt. Variant 0 accepts by setting
 * download and clearing confirmingDownload; any other variant only dismisses the prompt.
 */
package app.spirit.ui.screens.conversation


internal class ProtectedMediaLambda6(
    private val actions: (ProtectedSendUi) -> Unit,
    private val ui: ProtectedSendUi,
    private val variant: Byte,
) : Function0<Unit> {
    override fun invoke() {
        when (variant) {
            0.toByte() -> actions(ui.copy(download = true, confirmingDownload = false))
            else -> actions(ui.copy(confirmingDownload = false))
        }
    }
}
