/*
 * Turns one callback value into an updated ProtectedSendUi for actions. The variant picks
 * which field is replaced, and the value is cast to that field's Int or Boolean type.
 */
package app.spirit.ui.screens.conversation


internal class ProtectedMediaLambda10(
    private val actions: (ProtectedSendUi) -> Unit,
    private val ui: ProtectedSendUi,
    private val variant: Byte,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (variant) {
            0.toByte() -> actions(ui.copy(viewers = value as Int))
            1.toByte() -> actions(ui.copy(views = value as Int))
            2.toByte() -> actions(ui.copy(seconds = value as Int))
            // Switching download on only raises confirmingDownload and leaves download unchanged
            // until the user confirms. Switching it off clears download at once.
            3.toByte() -> if (value as Boolean) actions(ui.copy(confirmingDownload = true)) else actions(ui.copy(download = false))
            4.toByte() -> actions(ui.copy(deleteAfterFinal = value as Boolean))
            else -> actions(ui.copy(strict = value as Boolean))
        }
    }
}
