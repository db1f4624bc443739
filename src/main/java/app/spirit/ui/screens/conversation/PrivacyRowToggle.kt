/*
 * Draws a settings switch whose on/off value comes from the caller in on, not from state. This
 * lets callers pass a value they have already unwrapped from a nullable field. classId 0 routes
 * changes to onNotificationsChange, 1 routes them to onWipeChange, and any other value routes them
 * to onDeliveredChange. state is read only for busy, which gates the switch's flag the same way it
 * does in PrivacyToggleContent.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.runtime.GapComposer

import app.spirit.ui.components.SpiritToggle

/** Toggles whose value is passed in as [on]; [classId] picks the setting. */
internal class PrivacyRowToggle(
    private val on: Boolean,
    private val actions: PrivacySecurityActions,
    private val state: ProfileUiState,
    private val classId: Byte
) : Function2<GapComposer, Int, Unit> {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        on,
                        actions.onNotificationsChange as (Boolean) -> Unit,
                        "Notifications",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // PrivacyAppLockContent uses this id and passes its already unwrapped wipeAfterTen
            // value as on.
            1 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        on,
                        actions.onWipeChange as (Boolean) -> Unit,
                        "Erase after 10 wrong PINs",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // PrivacyNotificationsContent passes 2 here for delivered receipts. Any id other
                // than 0 and 1 also falls into this branch and is wired to onDeliveredChange.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        on,
                        actions.onDeliveredChange as (Boolean) -> Unit,
                        "Delivered receipts",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
