/*
 * Builds the composable content for a backup navigation route, choosing by classId between the
 * "Enable backup" flow (0) and the "Setup Backup" flow (any other value). In each flow, helpers
 * are built once with remember and passed to a view model factory. The route then collects the
 * view model's state and wires every screen callback to a view model method or a navigation
 * action. While work is running, a PIN value is present or setup is done, back is routed to a
 * remembered handler.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import app.relay.crypto.PinLayer
import app.spirit.messenger.calls.CallsCallback
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.FilePrepCallback
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.NewBackupScreen
import app.spirit.ui.screens.onboarding.NewBackupStep


import okhttp3.internal.ws.`RealWebSocket$$ExternalSyntheticLambda0`

internal fun backupRouteContent(
    messenger: Messenger,
    session: AppSession,
    controller: NavHostController,
    function: Function0<KeyringPhoneKeys>,
    classId: Byte,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    when (classId.toInt()) {
        //Enable backup
        0 -> {
            // Remembering the result means the key provider is called once when this branch enters
            // composition, not on every recomposition.
            val keys = remember { function.invoke() }
            val guard = remember { BackupGuard(messenger, keys) }
            // Keyed on messenger and session, so a new initializer is built only when one of them
            // changes; guard and keys keep their first values.
            val cb = remember(messenger, session) {
                QrCodesInitializer(messenger, guard, session, 29)
            }
            // The factory is used only when no EnableBackupViewModel exists yet for this entry, so
            // a rebuilt cb does not reach a view model that already exists.
            val vm = viewModel<EnableBackupViewModel>(
                factory = viewModelFactory { initializer<EnableBackupViewModel>(cb) }
            )
            val state = vm.state.collectAsState()
            val done by vm.done.collectAsState()
            // The effect restarts each time done changes and leaves the screen once done becomes
            // true; a false value does nothing.
            LaunchedEffect(done) {
                if (done) controller.popBackStack()
            }
            // The handler is enabled while a submission is running or a PIN value is set; at all
            // other times back is not intercepted here.
            PinLayer.BackHandler(
                state.value.submitting || state.value.pin != null,
                remember(vm) { `RealWebSocket$$ExternalSyntheticLambda0`(vm, 14) }
            )
            // Method references build a new function object each time they are evaluated;
            // remember(vm) keeps each callback the same across recompositions for as long as vm
            // does not change.
            BackupPasswordScreen(
                state = state.value,
                onPassword = remember(vm) { vm::onPassword },
                onConfirm = remember(vm) { vm::onConfirm },
                onContinue = remember(vm) { vm::onContinue },
                onLock = remember { CallsCallback(17) },
                onUnlock = remember { CallsCallback(18) },
                onReset = remember { CallsCallback(19) },
                onClose = remember(controller) { RouteAction(controller, 19) },
                onCurrent = remember(vm) { vm::onCurrent },
                onPinChange = remember(vm) { vm::onPinChange },
                onPinConfirm = remember(vm) { vm::onPinConfirm },
                onPinDismiss = remember(vm) { vm::onPinDismiss },
                onSaved = remember(vm) { vm::onSaved },
                onBack = remember(controller) { RouteAction(controller, 20) }
            )
        }
        //Setup Backup
        else -> {
            // The context is one of the initializer's keys, so a new context also rebuilds the
            // initializer.
            val ctx = LocalContext.current
            val keys = remember { function.invoke() }
            val cb = remember(messenger, session, keys, ctx) {
                NewBackupInitializer(messenger, session, keys, ctx)
            }
            val vm = viewModel<NewBackupViewModel>(
                factory = viewModelFactory { initializer<NewBackupViewModel>(cb) }
            )
            val state = vm.state.collectAsState()
            // Unlike the enable flow, this flow also intercepts back once the step reaches Done.
            PinLayer.BackHandler(
                state.value.busy || state.value.pin != null || state.value.step == NewBackupStep.Done,
                remember(state, vm) { FilePrepCallback(vm, state, 18) }
            )
            // Only the Password step shows the password screen, using the nested password state;
            // every other step, including Done, goes to NewBackupScreen.
            if (state.value.step == NewBackupStep.Password) {
                BackupPasswordScreen(
                    state = state.value.password,
                    onPassword = remember(vm) { vm::onPassword },
                    onConfirm = remember(vm) { vm::onConfirm },
                    onContinue = remember(vm) { vm::onContinue },
                    onLock = remember { CallsCallback(25) },
                    onUnlock = remember { CallsCallback(26) },
                    onReset = remember { CallsCallback(27) },
                    onClose = remember(controller) { RouteCallback(controller, 12) },
                    onSaved = remember(vm) { vm::onSaved }
                )
            } else {
                // onViewKey is passed as null, so this screen gets no view-key action.
                NewBackupScreen(
                    s = state.value,
                    onStart = remember(vm) { vm::onStart },
                    onPinChange = remember(vm) { vm::onPinChange },
                    onPinConfirm = remember(vm) { vm::onPinConfirm },
                    onPinDismiss = remember(vm) { vm::onPinDismiss },
                    onClose = remember(controller) { RouteCallback(controller, 13) },
                    onBack = remember(controller) { RouteCallback(controller, 14) },
                    onViewKey = null,
                    onDone = remember(controller) { RouteCallback(controller, 15) }
                )
            }
        }
    }
}
