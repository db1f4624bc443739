/*
 * Draws the top bar of the notifications screen for classId 0, or of the privacy and security
 * screen for any other id. Both variants wire the back control to actions.onBack and pass null for
 * every other optional slot of SpiritHeader. The header is drawn only when the composer asks for
 * it. Otherwise skipToGroupEnd keeps the previously emitted one.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.runtime.GapComposer

import app.spirit.ui.components.SpiritHeader

/** Header of the notifications screen (class id 0) or the privacy screen. */
internal class PrivacyHeaderContent(
    private val actions: PrivacySecurityActions,
    private val classId: Byte
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader("Notifications", onBack = actions.onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // Every nonzero classId shows this title, so another header variant would need its
                // own branch before else.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader("Privacy & Security", onBack = actions.onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
