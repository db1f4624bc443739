/*
 * Builds the in-app Spirit Mode set-up destination, which renders only when phone keys load. It
 * creates a set-up ViewModel and collects its state. The ViewModel's input handlers and the back
 * actions are passed to SpiritSetUpScreen inside one SpiritSetUpActions. The final action hands
 * the AnimatedContentScope, the context and function to continueSpiritSetUp.
 */
package app.spirit.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.spiritmode.SpiritSetUpActions
import app.spirit.ui.screens.spiritmode.SpiritSetUpScreen

/** The in-app Spirit Mode set-up flow. */
internal fun SpiritSetUpContent(
    messenger: Messenger,
    session: AppSession,
    controller: NavHostController,
    function: () -> Unit,
    loadKeys: () -> KeyringPhoneKeys?,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = content@{ _ ->
    // Set-up needs the phone keys, so render nothing without them.
    val keys = remember { loadKeys() } ?: return@content
    val context = LocalContext.current
    // No key is given, so one instance per back stack entry is shared under the class's default
    // key.
    val vm = viewModel<SpiritSetUpViewModel> { createSpiritSetUpViewModel(messenger, keys, session, context) }
    val ui by vm.state.collectAsState()
    // This single lambda serves the system back button and two action slots, so all three leave
    // the same way.
    val onBack: () -> Unit = { controller.popBackStack() }
    BackHandler(onBack = onBack)
    // SpiritSetUpActions takes its handlers by position, so each callback's slot depends on this
    // order; this@content supplies the AnimatedContentScope receiver.
    SpiritSetUpScreen(
        ui,
        SpiritSetUpActions(
            onBack,
            vm::onStart,
            vm::onPinChange,
            vm::onPinConfirm,
            vm::onPasswordChange,
            vm::onPasswordConfirm,
            { controller.popBackStack() },
            onBack,
            { continueSpiritSetUp(this@content, context, function) },
        ),
        Modifier,
    )
}
