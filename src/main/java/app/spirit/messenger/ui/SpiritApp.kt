/*
 * The app's two navigation hosts. SpiritApp is the root of an open account: one NavHost over the
 * route table SpiritAppLambda8 builds, starting at "chats", with what the routes share (the
 * messenger, the session, the feature host, the update state). WelcomeScreen is the host shown
 * without an account: the intro pages, the sign-up flow ("signup" and its steps) and the sign-in
 * from a backup ("login" and its steps), whose screens SpiritAppScreen draws by number.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.node.NodeChain
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import app.spirit.calls.`WebRtcAudioEngine$$ExternalSyntheticLambda6`
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.update.Updater
import app.spirit.messenger.variant.FeatureHost
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.screens.onboarding.OpeningScreen
import kotlinx.coroutines.flow.MutableStateFlow

/** Routes of the welcome host that the sign-up and restore screens navigate to. */
const val AUTH = "intro/{page}"
const val MAIN = "main"
const val RESTORE_PIN = "login/pin"
const val RESTORE_PIN_SETUP = "login/progress/pin"
const val SIGNUP_USERNAME = "signup/username"
const val SIGNUP_PIN = "signup/pin"

/** Values of RestoreViewModel.step past the sign-in form (1 is the restore in progress). */
object RestoreRoutes {
    const val PinSetup = 2
    const val PresetupManaged = 3
}

/** The open account's screens, with their shared values. */
@Composable
fun SpiritApp(
    messenger: () -> Messenger,
    appVersion: String,
    onAccountDeleted: () -> Unit,
    session: AppSession,
    onLeavingApp: () -> Unit,
    activity: MainActivity,
    walletReturn: MutableStateFlow<Boolean>,
    onWalletReturnHandled: () -> Unit,
    chain: NodeChain?,
    spiritMode: () -> Any?,
) {
    val navController = rememberNavController()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val open = messenger()
    val host = remember(open, navController) {
        FeatureHost(
            navController, open, session, onLeavingApp,
            { AppGraph.current(session.databaseName)?.spiritKeys },
            walletReturn, onWalletReturnHandled,
            { AppGraph.current(session.databaseName)?.features },
            SpiritAppLambda4(navController, 0),
        )
    }
    val updateState = Updater._state.collectAsState()
    // Sending is never marked blocked for an outdated version here: nothing in the app sets it yet.
    val sendingBlocked = remember { mutableStateOf(false) }
    // Raised when an install needs the "install unknown apps" permission first.
    val installPermission = remember { mutableStateOf(false) }
    // The update card's action: download an available release, or install a downloaded one.
    val onUpdate = remember(context, scope) {
        `WebRtcAudioEngine$$ExternalSyntheticLambda6`(onLeavingApp, context, scope, updateState, installPermission, 6)
    }
    NavHost(navController, "chats") {
        SpiritAppLambda8(
            chain, spiritMode, navController, open, session, onLeavingApp, onUpdate, context,
            updateState, sendingBlocked, host, appVersion, activity, onAccountDeleted, scope, installPermission,
        ).invoke(this)
    }
    // "Install" without the install-unknown-apps permission asks for it (the account page asks in place).
    if (installPermission.value && navController.currentDestination?.route != "profile/account") {
        @Suppress("UNCHECKED_CAST")
        SpiritConfirmOverlay("Allow installing updates?", "Spirit needs your permission to install its updates.", "Allow",
            ShareAndSettingsAction(onLeavingApp, installPermission as MutableState<Any?>, context), { installPermission.value = false })
    }
}

/** The screens before there is an account: intro, sign-up and sign-in from a backup. */
@Composable
fun WelcomeScreen(session: AppSession, version: String) {
    val controller = rememberNavController()
    NavHost(controller, "intro/0") {
        composable(AUTH) { SpiritAppLambda35(controller, 4).invoke(this, it, currentComposer, 0) }
        composable("login") { SpiritAppScreen(session, controller, 1)(this, it) }
        composable("login/progress") { SpiritAppScreen(session, controller, 2)(this, it) }
        composable(RESTORE_PIN) { SpiritAppScreen(session, controller, 3)(this, it) }
        composable(RESTORE_PIN_SETUP) { SpiritAppScreen(session, controller, 3)(this, it) }
        composable("signup") { SpiritAppScreen(session, controller, 4)(this, it) }
        composable(SIGNUP_USERNAME) { SpiritAppScreen(session, controller, 5)(this, it) }
        composable("signup/discoverability") { SpiritAppScreen(session, controller, 6)(this, it) }
        composable("signup/backup") { SpiritAppScreen(session, controller, 7)(this, it) }
        composable(SIGNUP_PIN) { SpiritAppScreen(session, controller, 8)(this, it) }
        composable(MAIN) { OpeningScreen() }
    }
}
