/*
 * Maps a dismiss tap to profile view model calls. Form 0 calls three dismiss handlers in sequence
 * so one tap clears all of those prompts at once, and any other selector calls only the delete
 * handler.
 */
package app.spirit.messenger.ui

/**
 * Dismisses profile prompts.
 *
 * @property model Profile view model whose prompts are dismissed.
 *
 * @property classId Selects which prompts are dismissed.
 */
class ProfileDismissAction(private val model: ProfileViewModel, private val classId: Byte) : Function0<Unit> {

    /**
     * 0: dismisses the new-address, turn-off-backup and backup-off PIN prompts.
     *
     * Otherwise: dismisses the delete prompt.
     */
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                model.onNewAddressDismissed()
                model.onTurnOffBackupDismissed()
                model.onBackupOffPinDismiss()
            }
            else -> model.onDeleteDismissed()
        }
    }
}
