/*
 * Builds the composable content for a single-chat navigation destination, keyed by the "id"
 * argument of the back stack entry, and renders nothing when that argument is missing. It loads
 * the phone keys once, gets or creates a per-chat ConversationViewModel, and wraps the
 * NavHostController in plain callbacks. ChatRoute receives those callbacks, so it never touches
 * navigation directly.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys

/** The single-chat destination. Binds a [ConversationViewModel] to the shared [ChatRoute]. */
internal fun ChatRouteContent(
    messenger: Messenger,
    chain: NodeChain?,
    controller: NavHostController,
    onBack: () -> Unit,
    session: AppSession,
    loadKeys: () -> KeyringPhoneKeys?,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ entry ->
    val id = entry.arguments?.getString("id") ?: return@content
    // remember has no keys, so loadKeys runs once while this entry stays composed, and later
    // changes to the keyring are not picked up here.
    val keys = remember { loadKeys() }
    val context = LocalContext.current
    // Keying by chat id gives each chat its own instance; the factory lambda runs only when no
    // ViewModel exists under that key.
    val vm = viewModel<ConversationViewModel>(key = "chat-$id") {
        createChatViewModel(id, messenger, chain, keys, context, entry)
    }
    // Pops every entry above HOME and keeps HOME itself; the trailing Unit makes the lambda () ->
    // Unit instead of returning popBackStack's Boolean.
    val forgetAndTop = {
        controller.popBackStack("chats", false)
        Unit
    }
    val onBlock = { controller.navigate(Routes.blockConfirm(id)) }
    // The messenger is handed on only when phone keys are present.
    val messengerIfKeys = if (keys != null) messenger else null
    // Pops the current top entry before navigating, and launchSingleTop stops a second blocked(id)
    // entry from stacking if one is already on top.
    val onConfirmBlock = {
        controller.popBackStack()
        controller.navigate(Routes.blocked(id)) { launchSingleTop = true }
    }
    val onUnblock = {
        controller.popBackStack()
        controller.navigate(Routes.ignored(id)) { launchSingleTop = true }
    }
    val onForwardTo = {
        controller.navigate(Routes.FORWARD_PICK) { launchSingleTop = true }
    }
    val onViewOriginalChat = {
        controller.popBackStack()
        Unit
    }
    val onOpenGroup = {
        controller.navigate(Routes.GROUPS) { launchSingleTop = true }
    }
    // Arguments are positional, so their order must match ChatRoute's parameter list exactly.
    ChatRoute(
        vm,
        forgetAndTop,
        onBlock,
        onBack,
        keys,
        session,
        messengerIfKeys,
        onConfirmBlock,
        onUnblock,
        onForwardTo,
        onViewOriginalChat,
        onOpenGroup,
    )
}
