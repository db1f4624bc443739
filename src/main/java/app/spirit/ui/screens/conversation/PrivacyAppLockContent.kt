/*
 * Draws the rows of the App Lock card in a fixed order: change PIN, an optional biometric row, the
 * auto-lock explanation, the erase-after-ten-wrong-PINs switch and an optional Chat Lock row.
 * PrivacyScreenBody builds it only when wipeAfterTen is non-null and passes the unwrapped value,
 * which drives both that row's subtitle and its PrivacyRowToggle id 1 switch. Rows are drawn only
 * when the composer asks. Otherwise skipToGroupEnd keeps the previous ones.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda

import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow


/** Rows of the App Lock card. */
internal class PrivacyAppLockContent(
    private val actions: PrivacySecurityActions,
    private val ui: BiometricSettingUi?,
    private val wipeAfterTen: Boolean,
    private val request: BiometricSettingActions,
    private val state: ProfileUiState
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {

    override fun invoke(scope: ColumnScopeInstance, composer: GapComposer, changed: Int) {
        if (composer.shouldExecute(changed and 1, (changed and 17) != 16)) {
            SpiritListRow("Change PIN", onClick = actions.onChangePin, trailing = { Chevron() })
            SpiritDivider()

            // Without a BiometricSettingUi, the biometric row and the divider after it are left
            // out together, so two dividers never meet. request is used only to build that row.
            if (ui == null) {
                composer.startReplaceGroup(-282224390)
            } else {
                composer.startReplaceGroup(-282224389)
                BiometricSettingRow(ui, request)
                SpiritDivider()
            }
            composer.end(false)

            // Auto-lock is information only, with no click handler and no trailing content, and
            // its text is fixed rather than read from state.
            SpiritListRow("Auto-lock", subtitle = "Spirit locks as soon as you leave it or the screen turns off, and after 1 minute without use.")
            SpiritDivider()

            val trailing1 = rememberComposableLambda(69203317, PrivacyRowToggle(wipeAfterTen, actions, state, 1), composer)
            SpiritListRow("Erase after 10 wrong PINs", subtitle = if (wipeAfterTen) "On: 10 wrong PINs destroy this phone's Spirit keys." else "Off: wrong PINs only add waiting time.", trailing = { trailing1() })

            // Chat Lock appears only when actions supplies onChatLock. Its leading divider sits in
            // the same group, so the card does not end with a divider when the row is missing. The
            // subtitle is state.chatLockLine when set, otherwise a default line.
            val onChatLock = actions.onChatLock
            if (onChatLock == null) {
                composer.startReplaceGroup(-281399046)
            } else {
                composer.startReplaceGroup(-281399045)
                SpiritDivider()

                val chatLockLine = state.chatLockLine
                SpiritListRow("Chat Lock", subtitle = if (chatLockLine == null) "Lock any chat behind a separate chat PIN." else chatLockLine, onClick = onChatLock, trailing = { Chevron() })
            }
            composer.end(false)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
