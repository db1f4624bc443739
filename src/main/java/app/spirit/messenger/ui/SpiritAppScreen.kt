/*
 * Hosts the PIN change, account restore and sign-up screens, picking one from a fixed id and
 * wiring its view model's state flows to a stateless screen composable. Each screen collects state
 * with collectAsState, reacts to step or result changes in LaunchedEffect blocks keyed on those
 * values, and moves through the flow with the shared NavHostController. Restore screens share one
 * RestoreViewModel stored on the "login" back stack entry, and sign-up screens share view models
 * stored on the "signup" entry. Because of this, those entries must already be on the back stack
 * before any screen that looks them up is composed.
 */
package app.spirit.messenger.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import app.spirit.messenger.data.AppSession
import app.spirit.ui.screens.login.LoginScreen
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.CodeScreen
import app.spirit.ui.screens.onboarding.CreateUsernameScreen
import app.spirit.ui.screens.onboarding.DiscoverabilityScreen
import app.spirit.ui.screens.onboarding.InviteTicketScreen
import app.spirit.ui.screens.onboarding.PhoneNumberScreen
import app.spirit.ui.screens.onboarding.PinSetupScreen
import app.spirit.ui.screens.onboarding.RestoreProgressScreen
import app.spirit.ui.screens.onboarding.VerifyChoiceScreen

/** Destinations of the PIN change, restore and sign-up flows; [classId] picks the one [invoke] shows. */
class SpiritAppScreen(
    private val session: AppSession?,
    private val controller: NavHostController,
    private val classId: Int,
) {
    /**
     * Any classId outside 0 to 7, negative ones included, falls through to the sign-up PIN screen.
     */
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        when (classId) {
            0 -> pinChangeScreen()
            1 -> restoreLoginScreen(entry)
            2 -> restoreProgressScreen(entry)
            3 -> restorePinScreen(entry)
            4 -> verifyScreen(entry)
            5 -> onboardingUsernameScreen(entry)
            6 -> onboardingDiscoverabilityScreen(entry)
            7 -> welcomeBackupPasswordScreen(entry)
            else -> welcomePinScreen(entry)
        }
    }
    @Composable private fun pinChangeScreen() {
        // Without a session there is no PIN to change, so nothing is shown.
        if (session != null) {
            // No store owner is passed, so the view model belongs to the current destination's
            // entry and is dropped when it is popped.
            val vm: PinChangeViewModel = viewModel { PinChangeViewModel(session) }
            val ui by vm.state.collectAsState()
            val done by vm.done.collectAsState()
            // Keyed on done, so the pop runs once when done turns true, not on every
            // recomposition.
            LaunchedEffect(done) { if (done) controller.popBackStack() }
            // The empty handler swallows system back only while a PIN is being submitted;
            // otherwise back works as usual.
            BackHandler(enabled = ui.submitting) {}
            PinSetupScreen(ui, vm::onPin, vm::onContinue, vm::onWipe, { controller.popBackStack() })
        }
    }

    @Composable private fun restoreLoginScreen(entry: NavBackStackEntry) {
        // Scoped to this screen's own entry; the progress and PIN restore screens look up the
        // "login" entry to reach this same instance, so this destination is expected to be the one
        // registered as "login".
        val vm: RestoreViewModel = viewModel(viewModelStoreOwner = entry) { RestoreViewModel(session) }
        val ui by vm.login.collectAsState()
        val step by vm.step.collectAsState()
        // PresetupManaged goes to MAIN and pops everything up to and including AUTH, so back
        // cannot return into the auth flow; PinSetup pushes RESTORE_PIN on top.
        LaunchedEffect(step) { when (step) { RestoreRoutes.PresetupManaged -> controller.navigate(MAIN) { popUpTo(AUTH) { inclusive = true } }; RestoreRoutes.PinSetup -> controller.navigate(RESTORE_PIN); else -> Unit } }
        LoginScreen(ui, vm::onUsername, vm::onPassword, vm::onSignIn, { controller.popBackStack() }, version = "0.1.0-staging (42474839201)")
    }

    @Composable private fun restoreProgressScreen(entry: NavBackStackEntry) {
        // remember keyed on entry does the back stack lookup once per entry; getBackStackEntry
        // throws if no "login" entry is on the stack.
        val loginEntry = remember(entry) { controller.getBackStackEntry("login") }
        val vm: RestoreViewModel = viewModel(viewModelStoreOwner = loginEntry) { RestoreViewModel(session) }
        val progress by vm.progress.collectAsState()
        val step by vm.step.collectAsState()
        // Same handling as the login screen, except PinSetup leads to RESTORE_PIN_SETUP.
        LaunchedEffect(step) { when (step) { RestoreRoutes.PresetupManaged -> controller.navigate(MAIN) { popUpTo(AUTH) { inclusive = true } }; RestoreRoutes.PinSetup -> controller.navigate(RESTORE_PIN_SETUP); else -> Unit } }
        // Back is swallowed while the restore runs.
        BackHandler {}
        RestoreProgressScreen(progress)
    }

    @Composable private fun restorePinScreen(entry: NavBackStackEntry) {
        val loginEntry = remember(entry) { controller.getBackStackEntry("login") }
        val vm: RestoreViewModel = viewModel(viewModelStoreOwner = loginEntry) { RestoreViewModel(session) }
        val pin by vm.pin.collectAsState()
        val step by vm.step.collectAsState()
        // Only PresetupManaged navigates here; other step changes leave this screen in place.
        LaunchedEffect(step) { if (step == RestoreRoutes.PresetupManaged) controller.navigate(MAIN) { popUpTo(AUTH) { inclusive = true } } }
        BackHandler(enabled = pin.submitting) {}
        // The back action goes to the view model instead of popping, so the restore state decides
        // where back leads.
        PinSetupScreen(pin, vm::onPin, vm::onPinContinue, vm::onWipe, { vm.onPinBack() })
    }
    @Composable private fun verifyScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val vm: VerifyViewModel = viewModel(viewModelStoreOwner = signupEntry) { VerifyViewModel(session) }
        // Both view models live on the "signup" entry, so the PIN screen later gets these same
        // instances.
        val signup: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val step by vm.step.collectAsState()
        LaunchedEffect(step) {
            // Reaching PinSetup hands this verify view model to sign-up first, then opens the
            // sign-up PIN screen.
            if (step == VerifyViewModel.Step.PinSetup) {
                signup.onVerified(vm)
                controller.navigate(SIGNUP_PIN)
            }
        }
        // System back clears verification state before leaving. The choice screen's own back
        // button pops without calling onForget.
        BackHandler { vm.onForget(); controller.popBackStack() }
        when (step) {
            // PinSetup still draws the choice screen, so something stays visible while navigation
            // to the PIN screen runs.
            VerifyViewModel.Step.Choice, VerifyViewModel.Step.PinSetup -> { val ui by vm.choice.collectAsState(); VerifyChoiceScreen(ui, vm::onChoose, { controller.popBackStack() }) }
            VerifyViewModel.Step.Phone -> { val ui by vm.phone.collectAsState(); PhoneNumberScreen(ui, vm::onPhone, vm::onSend, { vm.onBack() }) }
            VerifyViewModel.Step.Code -> { val ui by vm.code.collectAsState(); CodeScreen(ui, vm::onCode, vm::onVerify, vm::onNewCode, { vm.onBack() }) }
            VerifyViewModel.Step.Invite -> { val ui by vm.invite.collectAsState(); InviteTicketScreen(ui, vm::onInviteText, vm::onInviteContinue, { vm.onBack() }) }
        }
    }

    @Composable private fun onboardingUsernameScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val onboarding: OnboardingViewModel = viewModel(viewModelStoreOwner = signupEntry) { OnboardingViewModel() }
        val signup: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val ui by onboarding.username.collectAsState()
        val rejected by signup.usernameRejected.collectAsState()
        // A rejected username is passed to the onboarding form and then acknowledged in the same
        // step, so one rejection is applied only once.
        LaunchedEffect(rejected) { rejected?.let { onboarding.onRejected(it); signup.acknowledgeUsernameRejection() } }
        // onDone gets the controller, so the onboarding view model decides where Next leads.
        CreateUsernameScreen(ui, onInput = onboarding::onInput, onNext = { onboarding.onDone(controller) }, onBack = { controller.popBackStack() })
    }

    @Composable private fun onboardingDiscoverabilityScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val onboarding: OnboardingViewModel = viewModel(viewModelStoreOwner = signupEntry) { OnboardingViewModel() }
        val signup: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val discoverability by onboarding.discoverability.collectAsState()
        // Next passes the current discoverability value to sign-up. Close pops back to the "login"
        // entry and keeps it.
        DiscoverabilityScreen(discoverability, onboarding::onDiscoverable, onNext = { signup.onDiscoverability(discoverability, controller) }, onBack = { controller.popBackStack() }, onClose = { controller.popBackStack("login", inclusive = false) })
    }

    @Composable private fun welcomeBackupPasswordScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val vm: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val backup by vm.backup.collectAsState()
        // Both Next paths push the PIN screen only when the submit call returns true, so a failed
        // submit leaves the user on this screen.
        BackupPasswordScreen(backup, onPassword = vm::onPassword, onConfirm = vm::onConfirm, onNext = { if (vm.submitBackup()) controller.navigate(SIGNUP_PIN) }, onSkipRequested = vm::onSkipRequested, onSkipNext = { if (vm.dismissSkipThenSubmitBackup()) controller.navigate(SIGNUP_PIN) }, onSkipDismissed = vm::onSkipDismissed, onBack = { controller.popBackStack() }, onSaved = vm::onSaved)
    }

    @Composable private fun welcomePinScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val vm: SignUpViewModel = viewModel(
            viewModelStoreOwner = signupEntry,
        ) { SignUpViewModel(session) }
        val ui by vm.pin.collectAsState()
        val rejected by vm.usernameRejected.collectAsState()
        // This only navigates and does not acknowledge, so the username screen still sees the
        // rejection and clears it itself.
        LaunchedEffect(rejected) { if (rejected != null) controller.navigate(SIGNUP_USERNAME) }
        val verificationRejected by vm.verificationRejected.collectAsState()
        val verification: VerifyViewModel = viewModel(viewModelStoreOwner = signupEntry) {
            VerifyViewModel(session)
        }
        // A verification rejection is acknowledged, handed to the shared VerifyViewModel through
        // fail, and then the PIN screen is popped so the verify screen can show it.
        LaunchedEffect(verificationRejected) {
            verificationRejected?.let {
                vm.acknowledgeVerificationRejection()
                verification.fail(it)
                controller.popBackStack()
            }
        }
        BackHandler(enabled = ui.submitting) { }
        // Back from the PIN screen leaves the whole sign-up flow and returns to the "login" entry.
        PinSetupScreen(ui, vm::onPin, vm::onPinContinue, vm::onWipe, { controller.popBackStack("login", inclusive = false) })
    }
}
