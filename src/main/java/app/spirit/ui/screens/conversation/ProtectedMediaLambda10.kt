/*
 * Turns one callback value into an updated ProtectedSendUi for actions.onStart. The variant picks
 * which field is replaced, and the value is cast to that field's Int or Boolean type.
 */
package app.spirit.ui.screens.conversation

import app.spirit.ui.screens.profile.TrimActions

internal class ProtectedMediaLambda10(
    private val actions: TrimActions,
    private val ui: ProtectedSendUi,
    private val variant: Byte,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (variant) {
            0.toByte() -> actions.onStart(ui.copy(viewers = value as Int))
            1.toByte() -> actions.onStart(ui.copy(views = value as Int))
            2.toByte() -> actions.onStart(ui.copy(seconds = value as Int))
            // Switching download on only raises confirmingDownload and leaves download unchanged
            // until the user confirms. Switching it off clears download at once.
            3.toByte() -> if (value as Boolean) actions.onStart(ui.copy(confirmingDownload = true)) else actions.onStart(ui.copy(download = false))
            4.toByte() -> actions.onStart(ui.copy(deleteAfterFinal = value as Boolean))
            else -> actions.onStart(ui.copy(strict = value as Boolean))
        }
    }
}
