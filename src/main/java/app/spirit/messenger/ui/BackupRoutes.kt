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
import kotlinx.coroutines.flow.update
import app.spirit.messenger.data.AppSession
import androidx.lifecycle.viewmodel.CreationExtras
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.NewBackupScreen
import app.spirit.ui.screens.onboarding.NewBackupStep


import androidx.activity.compose.BackHandler
import androidx.navigation.NavOptionsBuilder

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
            val guard = remember { KekGuard(messenger, keys) }
            // Keyed on messenger and session, so a new initializer is built only when one of them
            // changes; guard and keys keep their first values.
            val cb = remember(messenger, session) {
                { _: CreationExtras -> EnableBackupViewModel(messenger, replacing = true, guard = guard, lock = session) }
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
            BackHandler(
                state.value.submitting || state.value.pin != null,
                remember(vm) { { vm.onPinDismiss() } }
            )
            // Method references build a new function object each time they are evaluated;
            // remember(vm) keeps each callback the same across recompositions for as long as vm
            // does not change.
            BackupPasswordScreen(
                state = state.value,
                onPasswordChange = remember(vm) { vm::onPassword },
                onConfirmChange = remember(vm) { vm::onConfirm },
                onContinue = remember(vm) { vm::onContinue },
                onSkip = remember(vm) { { vm.state.update { it.copy(confirmingSkip = true) } } },
                onDoneClick = remember(vm, controller) { { vm.state.update { it.copy(confirmingSkip = false) }; controller.popBackStack(); Unit } },
                onCancel = remember(vm) { { vm.state.update { it.copy(confirmingSkip = false) } } },
                // Forgot the current password: a new backup takes the place of this screen.
                onForgotClick = remember(controller) { { controller.navigate("backup/new", PinChooserLambda0(28.toByte()) as NavOptionsBuilder.() -> Unit) } },
                onCurrentChange = remember(vm) { { s: String -> SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onCurrent", "onCurrent(Ljava/lang/String;)V", 0, 12)(s); Unit } },
                onWaitChange = remember(vm) { { s: String -> SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onPinChange", "onPinChange(Ljava/lang/String;)V", 0, 11)(s); Unit } },
                onRetry = remember(vm) { { SpiritAppActionRef(0, vm, EnableBackupViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 11)(); Unit } },
                onClose = remember(vm) { vm::onPinDismiss },
                onSavedChange = remember(vm) { vm::onSaved },
                onBack = remember(controller) { { controller.popBackStack(); Unit } }
            )
        }
        //Setup Backup
        else -> {
            // The context is one of the initializer's keys, so a new context also rebuilds the
            // initializer.
            val ctx = LocalContext.current
            val keys = remember { function.invoke() }
            val cb = remember(messenger, session, keys, ctx) {
                { _: CreationExtras -> NewBackupViewModel(messenger, session, SpiritModeRoutesNewBackupSpirit(keys, ctx, messenger)) }
            }
            val vm = viewModel<NewBackupViewModel>(
                factory = viewModelFactory { initializer<NewBackupViewModel>(cb) }
            )
            val state = vm.state.collectAsState()
            // Unlike the enable flow, this flow also intercepts back once the step reaches Done.
            BackHandler(
                state.value.busy || state.value.pin != null || state.value.password.pin != null || state.value.step == NewBackupStep.Done,
                remember(state, vm) { { if (state.value.pin != null) vm.onPinDismiss() else if (state.value.password.pin != null) { if (!vm.state.value.busy) vm.state.update { it.copy(password = it.password.copy(pin = null, pinError = null)) } } else if (state.value.step == NewBackupStep.Done) controller.popBackStack() } }
            )
            // Only the Password step shows the password screen, using the nested password state;
            // every other step, including Done, goes to NewBackupScreen.
            if (state.value.step == NewBackupStep.Password) {
                BackupPasswordScreen(
                    state = state.value.password,
                    onPasswordChange = remember(vm) { { s: String -> SpiritAppCallback(1, vm, NewBackupViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0, 17)(s); Unit } },
                    onConfirmChange = remember(vm) { { s: String -> SpiritAppCallback(1, vm, NewBackupViewModel::class.java, "onConfirm", "onConfirm(Ljava/lang/String;)V", 0, 18)(s); Unit } },
                    onContinue = remember(vm) { { SpiritAppActionRef(0, vm, NewBackupViewModel::class.java, "onContinue", "onContinue()V", 0, 17)(); Unit } },
                    onSkip = remember(vm) { { vm.state.update { it.copy(password = it.password.copy(confirmingSkip = true)) } } },
                    onDoneClick = remember(vm, controller) { { vm.state.update { it.copy(password = it.password.copy(confirmingSkip = false)) }; controller.popBackStack(); Unit } },
                    onCancel = remember(vm) { { vm.state.update { it.copy(password = it.password.copy(confirmingSkip = false)) } } },
                    onBack = remember(controller) { { controller.popBackStack(); Unit } },
                    onSavedChange = remember(vm) { { b: Boolean -> SpiritAppCallback(1, vm, NewBackupViewModel::class.java, "onSaved", "onSaved(Z)V", 0, 19)(b); Unit } },
                    // The password step asks for no current password; its app-PIN prompt opens when
                    // Spirit Mode's recovery moves to the new password and the PIN key is needed.
                    onCurrentChange = {}, onForgotClick = {},
                    onRetry = remember(vm) { vm::onPasswordPin },
                    onWaitChange = remember(vm) { { s: String -> vm.state.update { it.copy(password = it.password.copy(pin = s, pinError = null)) } } },
                    onClose = remember(vm) { { if (!vm.state.value.busy) vm.state.update { it.copy(password = it.password.copy(pin = null, pinError = null)) } } },
                )
            } else {
                NewBackupScreen(
                    state = state.value,
                    onStart = remember(vm) { { SpiritAppActionRef(0, vm, NewBackupViewModel::class.java, "onStart", "onStart()V", 0, 14)(); Unit } },
                    onPinChange = remember(vm) { { s: String -> SpiritAppCallback(1, vm, NewBackupViewModel::class.java, "onPinChange", "onPinChange(Ljava/lang/String;)V", 0, 16)(s); Unit } },
                    onPinConfirm = remember(vm) { { SpiritAppActionRef(0, vm, NewBackupViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 15)(); Unit } },
                    onPinDismiss = remember(vm) { vm::onPinDismiss },
                    onComplete = remember(controller) { { controller.popBackStack(); Unit } },
                    onBack = remember(controller) { { controller.popBackStack(); Unit } },
                    onDone = remember(controller) { { controller.popBackStack(); Unit } }
                )
            }
        }
    }
}
