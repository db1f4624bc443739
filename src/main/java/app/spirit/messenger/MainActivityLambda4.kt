/*
 * Chooses the top-level screen for the main activity inside the app theme. The checks run in
 * order: a null session shows the config error, a device without a secure lock shows the
 * screen-lock prompt, and otherwise the session's observed state picks a screen. Every callback is
 * wrapped in remember, so it keeps one instance across recompositions and is rebuilt only when its
 * keys change. Each callback dispatches by an action number to MainActivityLambda8 or
 * MainActivityLambda9.
 */
package app.spirit.messenger

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import app.spirit.messenger.data.AppGraph
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.SessionState
import app.spirit.messenger.ui.ChatLockSetupApp
import app.spirit.messenger.ui.SpiritApp
import app.spirit.messenger.variant.Variant
import app.spirit.ui.screens.onboarding.ConfigErrorScreen
import app.spirit.ui.screens.onboarding.OpeningScreen
import app.spirit.ui.screens.onboarding.ScreenLockRequiredScreen
import app.spirit.ui.screens.onboarding.SecureStorageErrorScreen
import app.spirit.ui.theme.SpiritTheme

@Composable
fun SpiritApp(activity: MainActivity, session: AppSession?) {
    SpiritTheme {
        if (session == null) {
            ConfigErrorScreen()
        } else if (!activity.deviceSecure.value) {
            // Action 0 starts the 30 second grace window and then opens the system security
            // settings.
            ScreenLockRequiredScreen(remember(activity) { MainActivityLambda8(activity, 0) })
        } else {
            // collectAsState recomposes this block each time the session publishes a new state.
            when (val state = session.state.collectAsState().value) {
                SessionState.Starting.INSTANCE -> OpeningScreen()
                SessionState.StorageError.INSTANCE -> SecureStorageErrorScreen()
                SessionState.NoAccount.INSTANCE -> WelcomeApp(session, currentComposer, 0)
                SessionState.NeedsPin.INSTANCE -> AddPinApp(session, currentComposer, 0)
                SessionState.Locked.INSTANCE -> UnlockApp(session, currentComposer, 0)
                is SessionState.Open -> {
                    val messenger = state.messenger
                    // An opened account keeps its contacts' mailboxes live, so a contact's message arrives while the app is up.
                    LaunchedEffect(messenger) { messenger.version.collect { AppGraph.current(session.databaseName)?.live?.wake() } }
                    // When the messenger instance changes, key drops everything remembered below
                    // it, so no screen carries state over from the previous messenger.
                    key(messenger) {
                        Box(Modifier.fillMaxSize()) {
                            // The backup offer comes before chat PIN setup and the main app. Its
                            // callback, action 0, runs AppSessionChatPinAnswered with 1 on
                            // session.work.
                            if (state.offerBackup) {
                                MigrationBackupApp(
                                    messenger,
                                    remember(activity, session) { MainActivityLambda9(0, activity, session) },
                                    currentComposer,
                                    0,
                                )
                            } else if (state.needsChatPin && AppGraph.current("relay.db") != null) {
                                val graph = AppGraph.current("relay.db")!!
                                ChatLockSetupApp(
                                    graph.chatLock,
                                    session,
                                    remember(activity, session) { MainActivityLambda9(1, activity, session) },
                                )
                            } else {
                                // Callback actions trace as follows: MainActivityLambda9 action 2
                                // runs the account-deleted cleanup, MainActivityLambda8 action 1
                                // starts the grace window, and MainActivityLambda8 action 2 sets
                                // walletReturn to false.
                                SpiritApp(
                                    remember(state) { { state.messenger } },
                                    "0.1.0-staging (42474839201)",
                                    remember(activity, session) { MainActivityLambda9(2, activity, session) },
                                    session,
                                    remember(activity) { MainActivityLambda8(activity, 1) },
                                    activity,
                                    activity.walletReturn,
                                    remember(activity) { MainActivityLambda8(activity, 2) },
                                    AppGraph.current("relay.db")?.chatLock,
                                    remember { { AppGraph.current("relay.db")?.spiritKeys } },
                                )
                            }
                            // The overlay is the Box's last child, so it draws above whichever app
                            // was chosen. Action 3 falls to the else branch and only starts the
                            // grace window.
                            Variant.Overlay(remember(activity) { MainActivityLambda8(activity, 3) })
                        }
                    }
                }
            }
        }
    }
}
