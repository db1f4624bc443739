/*
 * Calls ChatsScreen with the thirteen values it captured, in the same positional order as
 * ChatsScreen's parameters, so the screen can be composed again from a plain no-argument
 * composable. Because the arguments are positional, adding, removing or reordering a ChatsScreen
 * parameter needs this list changed to match. Otherwise values of the same function type, such as
 * the several () -> Unit callbacks, would compile but be swapped.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Composes [ChatsScreen] again with the captured arguments. */
internal class ContactScreensLambda30(
    private val state: ChatsUiState,
    private val onOpenChat: (String) -> Unit,
    private val onOpenRequests: () -> Unit,
    private val onOpenLockedChats: () -> Unit,
    private val onChatAction: (String) -> Unit,
    private val modifier: Modifier,
    private val onFindContact: () -> Unit,
    private val ui: UpdateCardUi?,
    private val onUpdateCheck: () -> Unit,
    private val onInstallUpdate: () -> Unit,
    private val onBackupSetup: () -> Unit,
    private val onBackupRestore: () -> Unit,
    private val onBackupDismiss: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
    ChatsScreen(
        state,
        onOpenChat,
        onOpenRequests,
        onOpenLockedChats,
        onChatAction,
        modifier,
        onFindContact,
        ui,
        onUpdateCheck,
        onInstallUpdate,
        onBackupSetup,
        onBackupRestore,
        onBackupDismiss,
    )
    }
}
