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
import app.spirit.messenger.variant.VariantRouteHandler
import app.spirit.messenger.variant.VariantRoutesAction
import app.spirit.ui.screens.login.LoginScreen
import app.spirit.ui.screens.onboarding.BackupPasswordScreen
import app.spirit.ui.screens.onboarding.CodeScreen
import app.spirit.ui.screens.onboarding.CreateUsernameScreen
import app.spirit.ui.screens.onboarding.DiscoverabilityScreen
import app.spirit.ui.screens.onboarding.InviteTicketScreen
import app.spirit.ui.screens.onboarding.PhoneNumberScreen
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupScreen
import app.spirit.ui.screens.onboarding.RestoreProgressScreen
import app.spirit.ui.screens.onboarding.VerifyChoiceScreen

/** Destinations of the PIN change, restore and sign-up flows; [classId] picks the one [invoke] shows. */
class SpiritAppScreen(
    private val session: AppSession,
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
            val vm: PinChangeViewModel = viewModel { PinChangeViewModel(session, PinPurpose.Change) }
            val ui by vm.state.collectAsState()
            val done by vm.done.collectAsState()
            // Keyed on done, so the pop runs once when done turns true, not on every
            // recomposition.
            LaunchedEffect(done) { if (done) controller.popBackStack() }
            // The empty handler swallows system back only while a PIN is being submitted;
            // otherwise back works as usual.
            BackHandler(enabled = ui.submitting) {}
            PinSetupScreen(ui, { SpiritAppCallback(1, vm, PinChangeViewModel::class.java, "onPin", "onPin(Ljava/lang/String;)V", 0, 25)(it) }, vm::onContinue, { SpiritAppCallback(1, vm, PinChangeViewModel::class.java, "onWipe", "onWipe(Z)V", 0, 26)(it) }, { controller.popBackStack() })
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
        LoginScreen(ui, { VariantRouteHandler(1, vm, RestoreViewModel::class.java, "onUsername", "onUsername(Ljava/lang/String;)V", 0, 2)(it) }, { VariantRouteHandler(1, vm, RestoreViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0, 3)(it) }, { VariantRoutesAction(0, vm, RestoreViewModel::class.java, "onSignIn", "onSignIn()V", 0, 20)() }, { controller.popBackStack() }, version = "0.1.0-staging (42474839201)")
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
        PinSetupScreen(pin, { VariantRouteHandler(1, vm, RestoreViewModel::class.java, "onPin", "onPin(Ljava/lang/String;)V", 0, 4)(it) }, { VariantRoutesAction(0, vm, RestoreViewModel::class.java, "onPinContinue", "onPinContinue()V", 0, 21)() }, { VariantRouteHandler(1, vm, RestoreViewModel::class.java, "onWipe", "onWipe(Z)V", 0, 5)(it) }, { vm.onPinBack() })
    }
    @Composable private fun verifyScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val vm: VerifyViewModel = viewModel(viewModelStoreOwner = signupEntry) { VerifyViewModel(session) }
        // Both view models live on the "signup" entry, so the PIN screen later gets these same
        // instances.
        val signup: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val step by vm.step.collectAsState()
        LaunchedEffect(step) {
            // Reaching Done hands this verify view model to sign-up first, then opens the
            // sign-up PIN screen.
            if (step == VerifyViewModel.Step.Done) {
                signup.onVerified(vm)
                controller.navigate(SIGNUP_PIN)
            }
        }
        // System back clears verification state before leaving. The choice screen's own back
        // button pops without calling onForget.
        BackHandler { vm.onForget(); controller.popBackStack() }
        when (step) {
            // Done still draws the choice screen, so something stays visible while navigation
            // to the PIN screen runs.
            VerifyViewModel.Step.Choice, VerifyViewModel.Step.Done -> { val ui by vm.choice.collectAsState(); VerifyChoiceScreen(ui, { VariantRouteHandler(1, vm, VerifyViewModel::class.java, "onChoose", "onChoose(Lapp/spirit/ui/screens/onboarding/VerifyMethod;)V", 0, 7)(it) }, { controller.popBackStack() }) }
            VerifyViewModel.Step.Phone -> { val ui by vm.phone.collectAsState(); PhoneNumberScreen(ui, { VariantRouteHandler(1, vm, VerifyViewModel::class.java, "onPhone", "onPhone(Ljava/lang/String;)V", 0, 8)(it) }, { VariantRoutesAction(0, vm, VerifyViewModel::class.java, "onSend", "onSend()V", 0, 24)() }, { vm.onBack() }) }
            VerifyViewModel.Step.Code -> { val ui by vm.code.collectAsState(); CodeScreen(ui, { VariantRouteHandler(1, vm, VerifyViewModel::class.java, "onCode", "onCode(Ljava/lang/String;)V", 0, 9)(it) }, { VariantRoutesAction(0, vm, VerifyViewModel::class.java, "onVerify", "onVerify()V", 0, 25)() }, vm::onNewCode, { vm.onBack() }) }
            VerifyViewModel.Step.Invite -> { val ui by vm.invite.collectAsState(); InviteTicketScreen(ui, { VariantRouteHandler(1, vm, VerifyViewModel::class.java, "onInviteText", "onInviteText(Ljava/lang/String;)V", 0, 6)(it) }, { VariantRoutesAction(0, vm, VerifyViewModel::class.java, "onInviteContinue", "onInviteContinue()V", 0, 23)() }, { vm.onBack() }) }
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
        CreateUsernameScreen(ui, onInput = { VariantRouteHandler(1, onboarding, OnboardingViewModel::class.java, "onInput", "onInput(Ljava/lang/String;)V", 0, 10)(it) }, onNext = { onboarding.onDone(controller) }, onBack = { controller.popBackStack() })
    }

    @Composable private fun onboardingDiscoverabilityScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val onboarding: OnboardingViewModel = viewModel(viewModelStoreOwner = signupEntry) { OnboardingViewModel() }
        val signup: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val discoverability by onboarding.discoverability.collectAsState()
        // Next passes the current discoverability value to sign-up. Close pops back to the "login"
        // entry and keeps it.
        DiscoverabilityScreen(discoverability, { VariantRouteHandler(1, onboarding, OnboardingViewModel::class.java, "onDiscoverable", "onDiscoverable(Z)V", 0, 11)(it) }, onNext = { signup.onDiscoverability(discoverability, controller) }, onBack = { controller.popBackStack() }, onClose = { controller.popBackStack("login", inclusive = false) })
    }

    @Composable private fun welcomeBackupPasswordScreen(entry: NavBackStackEntry) {
        val signupEntry = remember(entry) { controller.getBackStackEntry("signup") }
        val vm: SignUpViewModel = viewModel(viewModelStoreOwner = signupEntry) { SignUpViewModel(session) }
        val backup by vm.backup.collectAsState()
        // Both Next paths push the PIN screen only when the submit call returns true, so a failed
        // submit leaves the user on this screen.
        BackupPasswordScreen(backup, onCurrentChange = {}, onPasswordChange = { VariantRouteHandler(1, vm, SignUpViewModel::class.java, "onPassword", "onPassword(Ljava/lang/String;)V", 0, 12)(it) }, onForgotClick = {}, onContinue = { if (vm.submitBackup()) controller.navigate(SIGNUP_PIN) }, onSkip = { VariantRoutesAction(0, vm, SignUpViewModel::class.java, "onSkipRequested", "onSkipRequested()V", 0, 26)() }, onBack = { controller.popBackStack() }, onCancel = { VariantRoutesAction(0, vm, SignUpViewModel::class.java, "onSkipDismissed", "onSkipDismissed()V", 0, 27)() }, onConfirmChange = { VariantRouteHandler(1, vm, SignUpViewModel::class.java, "onConfirm", "onConfirm(Ljava/lang/String;)V", 0, 13)(it) }, onSavedChange = { VariantRouteHandler(1, vm, SignUpViewModel::class.java, "onSaved", "onSaved(Z)V", 0, 14)(it) }, onDoneClick = { if (vm.dismissSkipThenSubmitBackup()) controller.navigate(SIGNUP_PIN) }, onRetry = {}, onWaitChange = {}, onClose = {})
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
        PinSetupScreen(ui, { VariantRouteHandler(1, vm, SignUpViewModel::class.java, "onPin", "onPin(Ljava/lang/String;)V", 0, 15)(it) }, { VariantRoutesAction(0, vm, SignUpViewModel::class.java, "onPinContinue", "onPinContinue()V", 0, 28)() }, { VariantRouteHandler(1, vm, SignUpViewModel::class.java, "onWipe", "onWipe(Z)V", 0, 16)(it) }, { controller.popBackStack("login", inclusive = false) })
    }
}
