/*
 * The screens the session state shows before the main app: unlocking with the PIN (and
 * biometrics, prompted once on each arrival when offered), choosing a PIN for keys from before PINs
 * existed, and the one-time offer to turn a backup on after that migration.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BiometricPrompter
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.variant.VariantRouteHandler
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupScreen
import app.spirit.ui.screens.onboarding.PinUnlockScreen

@Composable
fun UnlockScreen(session: AppSession) {
    val vm: UnlockViewModel = viewModel { UnlockViewModel(session, session) }
    val ui by vm.state.collectAsState()
    val prompter = LocalContext.current as? BiometricPrompter
    LaunchedEffect(vm) {
        if (vm.autoPrompt && prompter != null) {
            vm.autoPrompt = false
            vm.onBiometric(prompter)
        }
    }
    // The screen leaves once the app is unlocked; it prompts again when the next lock brings it back.
    DisposableEffect(vm) { onDispose { vm.autoPrompt = true } }
    PinUnlockScreen(
        ui,
        { VariantRouteHandler(1, vm, UnlockViewModel::class.java, "onPin", "onPin(Ljava/lang/String;)V", 0, 1)(it) },
        { VariantRoutesAction(0, vm, UnlockViewModel::class.java, "onUnlock", "onUnlock()V", 0, 19)() },
        // The unlock state carries no expiry, so the sign-in-again button never shows.
        onExpiredSignIn = {},
        // A prompt cancelled or failed is brought back by the "Use fingerprint or face" link.
        onBiometricAction = { prompter?.let(vm::onBiometric) },
    )
}

/** Keys from before PINs: the chosen PIN seals them (AppSession.migrate through changePin). */
@Composable
fun AddPinScreen(session: AppSession) {
    val vm: PinChangeViewModel = viewModel { PinChangeViewModel(session, PinPurpose.Migration) }
    val ui by vm.state.collectAsState()
    PinSetupScreen(
        ui,
        { SpiritAppCallback(1, vm, PinChangeViewModel::class.java, "onPin", "onPin(Ljava/lang/String;)V", 0, 25)(it) },
        vm::onContinue,
        { SpiritAppCallback(1, vm, PinChangeViewModel::class.java, "onWipe", "onWipe(Z)V", 0, 26)(it) },
        {},
    )
}

/** After a migration: set a backup password now, or skip; either way [onDone] answers the offer. */
@Composable
fun MigrationBackupScreen(messenger: Messenger, onDone: () -> Unit) {
    val vm: EnableBackupViewModel = viewModel { EnableBackupViewModel(messenger, allowSkip = true) }
    val ui by vm.state.collectAsState()
    val done by vm.done.collectAsState()
    LaunchedEffect(done) { if (done) onDone() }
    fun action(id: Int) = { VariantRoutesAction(0, vm, EnableBackupViewModel::class.java, "action$id", "()V", 0, id.toByte())(); Unit }
    BackupPasswordScreen(
        ui,
        onCurrentChange = { SpiritAppCallback(1, vm, EnableBackupViewModel::class.java, "onCurrent", "onCurrent(Ljava/lang/String;)V", 0, 12)(it) },
        onPasswordChange = vm::onPassword,
        onForgotClick = {},
        onContinue = vm::onContinue,
        onSkip = action(15),
        onBack = action(15),
        onCancel = action(17),
        onConfirmChange = vm::onConfirm,
        onSavedChange = vm::onSaved,
        onDoneClick = action(16),
        onRetry = { SpiritAppActionRef(0, vm, EnableBackupViewModel::class.java, "onPinConfirm", "onPinConfirm()V", 0, 11)() },
        // The app-PIN prompt shows only when an existing backup is re-keyed, never for a first backup.
        onWaitChange = {},
        onClose = vm::onPinDismiss,
    )
}
