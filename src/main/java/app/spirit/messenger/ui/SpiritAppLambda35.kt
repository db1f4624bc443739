/*
 * Renders five navigation destinations as composable content, chosen by classId: help and support,
 * services rules, the open-source licence list, one licence's detail, and the intro pager. Each
 * branch takes the composer from the third argument and, where route arguments are needed, the
 * back-stack entry from the second; the first and fourth are never read. Callbacks and ViewModel
 * factories are cached in composer slots and rebuilt only when a value they capture changes, so
 * recomposition passes the same lambda instances to the screens. The two licence branches return
 * null when no ViewModelStoreOwner is provided, and every other path returns Unit.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.work.Data
import app.relay.crypto.`PreKeyBundle$$ExternalSyntheticOutline0`
import app.spirit.messenger.calls.Calls
import app.spirit.ui.screens.onboarding.IntroPages
import app.spirit.ui.screens.onboarding.IntroScreen
import app.spirit.ui.screens.profile.LicenceDetailUi
import app.spirit.ui.screens.profile.OpenSourceLicencesUi
import kotlin.Unit
import kotlin.jvm.internal.Reflection
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`
import app.spirit.ui.screens.conversation.HelpSupportScreen
import app.spirit.ui.screens.profile.OpenSourceLicenceDetailScreen
import app.spirit.ui.screens.profile.OpenSourceLicencesScreen
import app.spirit.ui.screens.services.ServicesRulesScreen

/**
 * Composable navigation destinations; [classId] selects which screen is shown.
 */
class SpiritAppLambda35(val controller: NavHostController, val classId: Byte) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * rememberedValue reads slots by position, so each branch must make its remember calls in the
     * same order on every composition. Inserting or reordering one makes later reads return
     * another callback's cached value.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        val navController = controller
        return when (classId.toInt()) {
            0 -> {
                val composer = p3 as GapComposer
                val empty = Composer.Empty
                // Every remember block follows one rule: a new callback is built and stored if the
                // controller instance changed or the slot is still Composer.Empty on first
                // composition; otherwise the stored one is reused.
                var entry = composer.changedInstance(navController)
                var next = composer.rememberedValue()
                if (entry || next == empty) {
                    next = SpiritAppLambda103(navController, 23.toByte())
                    composer.updateRememberedValue(next)
                }
                val onBack = next as Function0<Unit>
                entry = composer.changedInstance(navController)
                next = composer.rememberedValue()
                if (entry || next == empty) {
                    next = SpiritAppLambda103(navController, 24.toByte())
                    composer.updateRememberedValue(next)
                }
                val onOpenLicences = next as Function0<Unit>
                entry = composer.changedInstance(navController)
                next = composer.rememberedValue()
                if (entry || next == empty) {
                    next = SpiritAppLambda103(navController, 25.toByte())
                    composer.updateRememberedValue(next)
                }
                val onHelp = next as Function0<Unit>
                // Call diagnostics are only offered while a call coordinator exists.
                var onDiagnostics: Function0<Unit>? = null
                // With a coordinator, diag holds the route the callback opens. Without one,
                // onDiagnostics stays null and HelpSupportScreen gets no diagnostics action.
                val diag: String? = if (Calls.coordinator != null) "privacy/call-diagnostics" else null
                if (diag != null) {
                    // The two cases open replace groups under different keys, so the slot caching
                    // onDiagnostics exists only in the coordinator case. When the coordinator
                    // appears or disappears, Compose replaces the group instead of reading a slot
                    // laid out for the other case.
                    composer.startReplaceGroup(1885225546)
                    // The callback also captures diag, so a change to that string forces a rebuild
                    // even when the controller is the same.
                    entry = composer.changedInstance(navController) or composer.changed(diag)
                    next = composer.rememberedValue()
                    if (entry || next == empty) {
                        next = { navController.navigate(diag) }
                        composer.updateRememberedValue(next)
                    }
                    onDiagnostics = next as Function0<Unit>
                } else {
                    composer.startReplaceGroup(1885225545)
                }
                // Closes whichever replace group was started above. Both paths reach this call,
                // which keeps the group nesting balanced.
                composer.end(false)
                HelpSupportScreen(onBack, null, onOpenLicences, onHelp, onDiagnostics)
                Unit
            }
            1 -> {
                val composer = p3 as GapComposer
                val changed = composer.changedInstance(navController)
                var rememberedValue = composer.rememberedValue()
                if (changed || rememberedValue == Composer.Empty) {
                    rememberedValue = { navController.popBackStack(); Unit }
                    composer.updateRememberedValue(rememberedValue)
                }
                ServicesRulesScreen(rememberedValue as Function0<Unit>)
                Unit
            }
            2 -> {
                val composer = p3 as GapComposer
                val empty = Composer.Empty
                // The factory is keyed on the application context rather than the local context,
                // so swapping the local context alone does not rebuild it.
                val context = composer.consume(LocalContext) as Context
                val applicationContext = context.applicationContext
                val entry = composer.changedInstance(applicationContext)
                var rememberedValue = composer.rememberedValue()
                if (entry || rememberedValue == empty) {
                    rememberedValue = SpiritAppLambda108(applicationContext, 0.toByte())
                    composer.updateRememberedValue(rememberedValue)
                }
                val cls = rememberedValue as Function1<CreationExtras, OpenSourceLicencesViewModel>
                val current = LocalViewModelStoreOwner.getCurrent(composer)
                // Without an owner no ViewModel can be scoped, so the branch makes the call below
                // with the missing-owner message and yields null instead of drawing the screen.
                if (current != null) {
                    // viewModel returns the instance already stored in this owner under the key
                    // open-source if there is one. Only otherwise does it build one through
                    // initializerFactory with the remembered factory lambda. Every composition of
                    // this destination within the same owner therefore shares one list state.
                    val vm = ViewModelKt__ViewModelKt.viewModel(
                        OpenSourceLicencesViewModel::class,
                        current,
                        "open-source",
                        `PreKeyBundle$$ExternalSyntheticOutline0`.m(OpenSourceLicencesViewModel::class.java, Data.Builder(2.toByte()), cls),
                        ViewModelKt.getViewModelCreationExtras(current),
                        composer
                    ) as OpenSourceLicencesViewModel
                    // collectAsState subscribes to the ViewModel's state stream and recomposes
                    // this branch whenever a new value arrives.
                    val state = Updater.collectAsState(vm.state, composer).value as OpenSourceLicencesUi
                    val changed = composer.changedInstance(navController)
                    var rememberedValue1 = composer.rememberedValue()
                    if (changed || rememberedValue1 == empty) {
                        // SpiritAppLambda4 with selector 9 navigates to profile/open-source/ plus
                        // the URI-encoded project id, so picking a licence opens its detail route.
                        rememberedValue1 = SpiritAppLambda4(navController, 9.toByte())
                        composer.updateRememberedValue(rememberedValue1)
                    }
                    val onOpenProject = rememberedValue1 as Function1<String, Unit>
                    val changed2 = composer.changedInstance(navController)
                    var rememberedValue2 = composer.rememberedValue()
                    if (changed2 || rememberedValue2 == empty) {
                        rememberedValue2 = SpiritAppLambda103(navController, 3.toByte())
                        composer.updateRememberedValue(rememberedValue2)
                    }
                    val onBack = rememberedValue2 as Function0<Unit>
                    OpenSourceLicencesScreen(state, onOpenProject, onBack)
                    Unit
                } else {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    null
                }
            }
            3 -> {
                val backStackEntry = p2 as NavBackStackEntry
                val composer3 = p3 as GapComposer
                val empty = Composer.Empty
                // If the bundle or its id argument is missing, nothing is drawn and the branch
                // still returns Unit; only a missing ViewModelStoreOwner returns null.
                val args = backStackEntry.arguments
                if (args != null) {
                    val id: String? = args.getString("id")
                    if (id != null) {
                        val context2 = composer3.consume(LocalContext) as Context
                        val android = context2.applicationContext
                        // The key scopes one ViewModel per licence id, so id abc gives
                        // open-source:abc. Opening two different licences keeps two separate
                        // detail ViewModels instead of reusing the first one's state.
                        val key = "open-source:" + id
                        // The factory captures both the id and the application context, so it is
                        // rebuilt when either changes.
                        val changed = composer3.changed(id) or composer3.changedInstance(android)
                        var rememberedValue = composer3.rememberedValue()
                        if (changed || rememberedValue == empty) {
                            rememberedValue = PinChooserLambda6(android, id)
                            composer3.updateRememberedValue(rememberedValue)
                        }
                        val cls = rememberedValue as Function1<CreationExtras, OpenSourceLicenceDetailViewModel>
                        val current = LocalViewModelStoreOwner.getCurrent(composer3)
                        if (current == null) {
                            `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                            // Returns from invoke at once, skipping the trailing Unit, so callers
                            // see null for this case.
                            return null
                        }
                        val vm = ViewModelKt__ViewModelKt.viewModel(
                            OpenSourceLicenceDetailViewModel::class,
                            current,
                            key,
                            `PreKeyBundle$$ExternalSyntheticOutline0`.m(OpenSourceLicenceDetailViewModel::class.java, Data.Builder(2.toByte()), cls),
                            ViewModelKt.getViewModelCreationExtras(current),
                            composer3
                        ) as OpenSourceLicenceDetailViewModel
                        val state = Updater.collectAsState(vm.state, composer3).value as LicenceDetailUi
                        val changed2 = composer3.changedInstance(navController)
                        var rememberedValue2 = composer3.rememberedValue()
                        if (changed2 || rememberedValue2 == empty) {
                            rememberedValue2 = SpiritAppLambda103(navController, 14.toByte())
                            composer3.updateRememberedValue(rememberedValue2)
                        }
                        OpenSourceLicenceDetailScreen(state, rememberedValue2 as Function0<Unit>)
                    }
                }
                Unit
            }
            else -> {
                val backStackEntry = p2 as NavBackStackEntry
                val composer = p3 as GapComposer
                val empty = Composer.Empty
                val args = backStackEntry.arguments
                val pageArg = if (args != null) args.getString("page") else null
                // The page argument is parsed as base 10: "2" gives 2, while a missing bundle, a
                // missing argument or text such as "two" falls back to 0 on the next line.
                val parsedPage = if (pageArg != null) pageArg.toIntOrNull(10) else null
                val page = parsedPage ?: 0
                val entry = composer.changedInstance(navController)
                var rememberedValue = composer.rememberedValue()
                if (entry || rememberedValue == empty) {
                    rememberedValue = { navController.navigate("login"); navController.navigate("signup") }
                    composer.updateRememberedValue(rememberedValue)
                }
                val onGetStarted = rememberedValue as Function0<Unit>
                // onConsented captures page, onGetStarted and the controller, so it is rebuilt
                // when any of them changes. Because onGetStarted is checked here, rebuilding the
                // first callback also refreshes this one.
                val changed = composer.changed(page) or composer.changed(onGetStarted) or composer.changedInstance(navController)
                var rememberedValue2 = composer.rememberedValue()
                if (changed || rememberedValue2 == empty) {
                    rememberedValue2 = { if (page < IntroPages.lastIndex) navController.navigate("intro/${page + 1}") else onGetStarted() }
                    composer.updateRememberedValue(rememberedValue2)
                }
                val onConsented = rememberedValue2 as Function0<Unit>
                val changed4 = composer.changedInstance(navController)
                var rememberedValue3 = composer.rememberedValue()
                if (changed4 || rememberedValue3 == empty) {
                    rememberedValue3 = { navController.popBackStack() }
                    composer.updateRememberedValue(rememberedValue3)
                }
                IntroScreen(page, onConsented, onGetStarted, rememberedValue3 as Function0<Unit>)
                Unit
            }
        }
    }
}
