/*
 * Calls RequestsScreen with the fourteen values it captured, in the same positional order as
 * RequestsScreen's parameters, so the screen can be composed again from a plain no-argument
 * composable. Since most arguments share function types, such as (String) -> Unit, reordering
 * RequestsScreen's parameters without updating this call would still compile but route actions to
 * the wrong handlers.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Composes [RequestsScreen] again with the captured arguments. */
internal class ContactScreensLambda37(
    private val state: RequestsUiState,
    private val onApprove: (String) -> Unit,
    private val onDecline: (String) -> Unit,
    private val onCancel: (String) -> Unit,
    private val onBlockRecipient: (String) -> Unit,
    private val onDeclineAll: () -> Unit,
    private val modifier: Modifier,
    private val onOpenChat: (String) -> Unit,
    private val onBack: () -> Unit,
    private val onOpenContacts: () -> Unit,
    private val onOpenQr: () -> Unit,
    private val onSetMuted: (Boolean) -> Unit,
    private val onRefresh: () -> Unit,
    private val onOpenSettings: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    RequestsScreen(
        state,
        onApprove,
        onDecline,
        onCancel,
        onBlockRecipient,
        onDeclineAll,
        modifier,
        onOpenChat,
        onBack,
        onOpenContacts,
        onOpenQr,
        onSetMuted,
        onRefresh,
        onOpenSettings,
    )
    }
}
