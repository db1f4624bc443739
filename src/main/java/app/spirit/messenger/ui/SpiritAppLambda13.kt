/*
 * Route content for the user's own profile page (classId 0) and the privacy and security hub
 * (classId 1). Both constructors take the messenger, the profile's text, the session and the
 * notification controls; the profile page adds the sign-out callback and the feature host, the hub
 * the chat-lock manager and the lock's grace callback. The profile page's menu comes from the
 * SpiritAppLambda98 hub (kind 0) and its sign-out overlays from SignOutViewModel; the hub is drawn
 * over ProfileViewModel with the PrivacySecurityActions bag built from the shared dispatchers.
 */
package app.spirit.messenger.ui

import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.platform.LocalContext
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BiometricPrompter
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.NotificationControls
import app.spirit.messenger.data.ownPhoto
import app.spirit.messenger.data.unblock
import app.spirit.messenger.variant.FeatureHost
import app.spirit.messenger.variant.Variant
import app.spirit.messenger.calls.CallsLambda5
import app.spirit.ui.components.SpiritAppPinOverlay
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.components.SpiritScreen
import app.spirit.ui.components.SpiritTopBar
import app.spirit.ui.screens.conversation.BiometricSettingActions
import app.spirit.ui.screens.conversation.BiometricSetupStage
import app.spirit.ui.screens.conversation.PrivacyScreenBody
import app.spirit.ui.screens.conversation.PrivacySecurityActions
import app.spirit.ui.screens.conversation.ProfileUiState
import app.spirit.ui.screens.profile.ProfileMenuItem
import app.spirit.ui.screens.profile.SignOutOverlays
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SpiritAppLambda13 private constructor(
    val messenger: Messenger,
    val text: String,
    val session: AppSession,
    val controls: NotificationControls,
    val navController: NavHostController,
    val action: Function0<*>,
    val capture: Any?,
    val keys: Function0<*>,
    val classId: Int,
) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /** Profile constructor: [onSignOut] runs once this phone is signed out; [keys] is the spirit keys provider. */
    constructor(messenger: Messenger, text: String, session: AppSession, controls: NotificationControls, onSignOut: Function0<*>, host: FeatureHost, navController: NavHostController, keys: Function0<*>) :
        this(messenger, text, session, controls, navController, onSignOut, host, keys, 0)

    /** Privacy constructor: the chat-lock manager may be null; [onLock] opens the lock's grace window. */
    constructor(messenger: Messenger, text: String, session: AppSession, controls: NotificationControls, chain: NodeChain?, keys: Function0<*>, navController: NavHostController, onLock: Function0<*>) :
        this(messenger, text, session, controls, navController, onLock, chain, keys, 1)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        if (classId == 0) profile() else privacy()
        return Unit
    }

    @Composable private fun profile() {
        val host = capture as FeatureHost
        val signOut = viewModel { PinChooserLambda6(messenger, session, 19.toByte())(this) as SignOutViewModel }
        val signOutUi by signOut.state.collectAsState()
        val done by signOut.done.collectAsState()
        LaunchedEffect(done) { if (done) action() }
        // The page names this account: its username, read from the store (text is the build label).
        val username by produceState("", messenger) { value = messenger.work { messenger.store.account()?.username } ?: "" }
        // And its photo, read each time the page opens (a new or removed photo shows on return).
        val photo by produceState<ImageBitmap?>(null, messenger) { value = ProfilePhotos.of(messenger.work { messenger.ownPhoto() }?.jpeg) }
        @Suppress("UNCHECKED_CAST")
        Variant.OwnProfile(host, username, photo, { _ -> SpiritAppLambda98(keys, signOut, navController, 0)({ navController.navigate("gallery/profile") }) as List<ProfileMenuItem> }) {
            signOutUi?.let { ui ->
                SignOutOverlays(ui, { signOut.onDismiss(); navController.navigate("backup/enable") }, { SpiritAppAction(0, signOut, SignOutViewModel::class.java, "onContinue", "onContinue()V", 0, 17)() },
                    { pin -> signOut.state.update { it?.copy(pin = pin, pinError = null) } }, { SpiritAppAction(0, signOut, SignOutViewModel::class.java, "onPinSubmit", "onPinSubmit()V", 0, 19)() },
                    { SpiritAppAction(0, signOut, SignOutViewModel::class.java, "signOut", "signOut()V", 0, 20)() }, { SpiritAppAction(0, signOut, SignOutViewModel::class.java, "onDismiss", "onDismiss()V", 0, 21)() })
            }
        }
    }

    @Composable private fun privacy() {
        val vm = viewModel { ProfileViewModelFactory(messenger, text, session, controls, 0.toByte())(this) as ProfileViewModel }
        val biometric = viewModel { SessionViewModelFactory(session, 0.toByte())(this) as BiometricSettingsViewModel }
        LaunchedEffect(vm) { vm.refreshNotifications() }
        val ui by vm.state.collectAsState()
        val biometricUi by biometric.state.collectAsState()
        fun ref(n: Int) = { SpiritAppActionRef(0, vm, ProfileViewModel::class.java, "on$n", "()V", 0, n.toByte())(); Unit }
        @Suppress("UNCHECKED_CAST")
        fun task(block: Any) = { vm.busy(block as suspend () -> Unit) }
        val go = { route: String -> { navController.navigate(route); Unit } }
        // The wipe switch sets the PIN guard through the view model, unblock goes through the account; no action keeps the bag's default.
        // With backup off there is no password to change and nothing to turn off.
        val backupOn = (ui as ProfileUiState).let { it.backupStatus != null && it.backupAction == null }
        val actions = PrivacySecurityActions(
            { navController.popBackStack(); Unit }, go("pin/change"), { on: Boolean -> SpiritAppCallback(1, vm, ProfileViewModel::class.java, "onWipe", "onWipe(Z)V", 0, 0)(on); Unit }, go("backup/enable"),
            if (backupOn) go("backup/change") else null, if (backupOn) ref(8) else null,
            vm::onNotifications, vm::onStayConnected, vm::onDiscreet, ref(3), { action(); vm.onOpenAppSettings() }, vm::onPushWakeups,
            { on: Boolean -> task(ProfileViewModelReadChangeFirst(vm, on, null))() }, { on: Boolean -> task(ProfileViewModelReadChangeSecond(vm, on, null))() },
            { on: Boolean -> task(ProfileViewModelSetDiscoverable(vm, on, null))() }, { key: String -> vm.busy { vm.accounts.work { vm.accounts.unblock(key) } } }, ref(4), ref(5), ref(6), ref(7), ref(9), ref(10),
            { pin: String -> vm.state.update { it.copy(backupOffPin = pin, backupOffPinError = null) } }, ref(1), ref(2), go("backup/new"), go("privacy/chatlock"),
            0,
        )
        SpiritScreen(topBar = { SpiritTopBar("Privacy & security", onBack = { navController.popBackStack() }) }) {
            PrivacyScreenBody(null, ui as ProfileUiState, false, actions, biometricUi, BiometricSettingActions(BiometricSettingsFlowAction(biometric, 0), { biometric.refresh() }))(
                ColumnScopeInstance, Composer.current, 0)
        }
        // Turning biometric unlock on takes the app PIN, then the warning's confirm brings up the prompt.
        val bio = biometricUi
        val prompter = LocalContext.current as? BiometricPrompter
        if (bio?.stage == BiometricSetupStage.Pin) {
            SpiritAppPinOverlay("Enter your app PIN", "Then Spirit can unlock with your fingerprint or face.", bio.pin, BiometricSettingsFlowAction(biometric, 1),
                BiometricPinSubmitAction(biometric, 1), BiometricPinSubmitAction(biometric, 0), bio.error, bio.busy)
        } else if (bio?.stage == BiometricSetupStage.Warning) {
            SpiritConfirmOverlay("Turn on fingerprint or face unlock?", "Anyone whose fingerprint or face unlocks this phone can then open Spirit.", "Turn on",
                { if (prompter != null && !bio.busy) biometric.scope.launch { confirmBiometricSetup(biometric, prompter) } }, BiometricPinSubmitAction(biometric, 1))
        }
        // Turning backup off asks first (with Spirit Mode set up, only its "anyway" link goes on), then takes the app PIN.
        val hub = ui as ProfileUiState
        if (hub.backupOffPin != null) {
            SpiritAppPinOverlay("Enter your app PIN", "Then Spirit deletes your backup from the backup server.", hub.backupOffPin, actions.onBackupOffPinChange,
                actions.onBackupOffPinDismiss, actions.onBackupOffPinConfirm, hub.backupOffPinError, hub.backupOffBusy)
        } else if (hub.confirmingBackupOff) {
            SpiritConfirmOverlay("Turn off backup?", if (hub.backupOffSpirit) "Spirit Mode's recovery is kept in your backup. Without it, losing this phone loses Spirit Mode." else "If you lose this phone, your account can't be restored.",
                if (hub.backupOffSpirit) null else "Turn off", actions.onTurnOffBackupConfirmed, actions.onTurnOffBackupDismissed, destructive = true,
                extraContent = if (hub.backupOffSpirit) ({ CallsLambda5(actions, 13.toByte())(this, Composer.current, 0) }) else null)
        } else if (hub.confirmingNewAddress) {
            SpiritConfirmOverlay("Get a new address?", "Requests from anyone who saved your old address stop. Old QR codes and unused invites no longer work.",
                "Change address", actions.onNewAddressConfirmed, actions.onNewAddressDismissed)
        }
    }
}
