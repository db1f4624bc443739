/*
 * Draws one settings switch for the privacy screens, chosen by classId, and is handed to list rows
 * as their trailing content. Ids 0, 2, 3 and 4 bind discoverable, stay connected, discreet
 * notifications and push wakeups from state to their handlers in actions. Id 1 reruns
 * NotificationSettings instead of drawing a switch, and every other id binds read receipts. Each
 * switch receives !state.busy as its flag after the null argument, except the push switch, whose
 * flag also depends on push availability.
 */
package app.spirit.ui.screens.conversation

import androidx.compose.runtime.GapComposer

import app.spirit.ui.components.SpiritToggle

/** Toggles and the restartable notification settings of the privacy screen; [classId] picks which one. */
internal class PrivacyToggleContent(
    private val state: ProfileUiState,
    private val actions: PrivacySecurityActions,
    private val classId: Byte
) : Function2<GapComposer, Int, Unit> {
    // Runs NotificationSettings again (class id 1); the passed flags are not used.
    constructor(state: ProfileUiState, actions: PrivacySecurityActions, changed: Int) : this(state, actions, 1.toByte())

    /**
     * Each branch gets two inputs from the composer's shouldExecute check, built from the low bits
     * of changed. When the check declines, skipToGroupEnd keeps what the previous pass emitted for
     * this group, so the switch is not drawn again. A new id needs its own branch, because the
     * else branch takes every unmatched value.
     */
    override fun invoke(composer: GapComposer, changed: Int) {
        when (classId.toInt()) {
            0 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        state.discoverable,
                        actions.onDiscoverableChange as (Boolean) -> Unit,
                        "Discoverable by username",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            // The incoming changed bits are ignored, so NotificationSettings recomposes only from
            // the captured state and actions. The secondary constructor always lands here.
            1 -> NotificationSettings(state, actions)

            2 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        state.stayConnected,
                        actions.onStayConnectedChange as (Boolean) -> Unit,
                        "Stay connected",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            3 -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        state.discreetNotifications,
                        actions.onDiscreetChange as (Boolean) -> Unit,
                        "Discreet notifications",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            4 -> {
                // Here the flag is !state.busy combined with a push check. With pushUnavailable
                // null, only busy matters. With pushUnavailable set and pushWakeups false, the
                // flag is false. With pushWakeups true, it stays true, even while push is
                // unavailable.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        state.pushWakeups,
                        actions.onPushWakeupsChange as (Boolean) -> Unit,
                        "Faster notifications through Google",
                        enabled = !state.busy && (state.pushUnavailable == null || state.pushWakeups),
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // PrivacyNotificationsContent passes 5 for read receipts and ends up here, as does
                // any other id not matched above.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritToggle(
                        state.readReceipts,
                        actions.onReadChange as (Boolean) -> Unit,
                        "Read receipts",
                        enabled = !state.busy,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
