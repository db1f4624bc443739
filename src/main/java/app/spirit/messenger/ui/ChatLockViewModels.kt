/*
 * Hosts the chat-lock PIN setup screen with a view model that survives recomposition, starts
 * loading once, and closes when the state's done value becomes non-null. Only the PIN entry and
 * submit actions reach the view model; every other action is a no-op.
 */
package app.spirit.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.node.NodeChain
import androidx.lifecycle.viewmodel.compose.viewModel

import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.conversation.ChatLockActions
import app.spirit.ui.screens.conversation.ChatLockSetupScreen

/**
 * Chat-lock setup flow. Presents the PIN setup screen and closes once the
 * view model reports that setup is done.
 */
@Composable
@Suppress("ViewModelConstructorInComposable")
fun ChatLockSetupApp(
    chain: NodeChain,
    session: AppSession,
    onClose: () -> Unit,
) {
    // The initializer runs only when this owner has no view model yet, so later chain or session
    // arguments are ignored.
    val vm: ChatLockViewModel = viewModel(
        initializer = { ChatLockViewModel(chain, session) },
    )
    val u by vm.state.collectAsState()
    LaunchedEffect(Unit) { vm.load() }
    // Keyed on done, so it reruns on each change and calls onClose once done is set.
    LaunchedEffect(u.done) { if (u.done != null) onClose() }
    // System back is intercepted on this screen.
    BackHandler {}
    ChatLockSetupScreen(
        u,
        ChatLockActions(
            {},
            {},
            {},
            {},
            vm::onAppPin,
            vm::onNewPin,
            vm::onConfirmPin,
            vm::onSubmit,
            {},
            {},
            {},
            {},
        ),
        onClose,
    )
}
