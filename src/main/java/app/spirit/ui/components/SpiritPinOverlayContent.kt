/*
 * The Backup card of the privacy and security screen, which PrivacyScreenBody builds (as card
 * content 7) only when the state has a backup status: the status line, the backup action the state
 * names, and the change-password and turn-off rows when their callbacks are given.
 */
package app.spirit.ui.components

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.GapComposer
import app.spirit.ui.screens.conversation.Chevron
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.conversation.ProfileUiState

/** Rows of the Backup card; [classId] is the card number its caller passes. */
class SpiritPinOverlayContent(
    private val status: String,
    private val state: ProfileUiState,
    private val actions: PrivacySecurityActions,
    private val classId: Int,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        SpiritListRow("Backup", subtitle = status)
        state.backupAction?.let { label ->
            SpiritDivider()
            SpiritListRow(label, onClick = actions.onBackupAction, trailing = { Chevron() })
        }
        actions.onChangeBackupPassword?.let { onChange ->
            SpiritDivider()
            SpiritListRow("Change backup password", onClick = onChange, trailing = { Chevron() })
        }
        actions.onTurnOffBackup?.let { onTurnOff ->
            SpiritDivider()
            SpiritListRow("Turn off backup", onClick = onTurnOff)
        }
    }
}
