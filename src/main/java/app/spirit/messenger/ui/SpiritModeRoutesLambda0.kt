/*
 * Composable route content for two Spirit Mode settings screens, chosen by classId: 0 shows the
 * Spirit Mode settings and any other value shows the protected media settings. On each composition
 * it remembers keyring keys and builds a remembered initializer from the messenger and keys. It
 * uses that initializer to get a SpiritPrivacyViewModel from the current ViewModelStoreOwner. The
 * chosen branch then collects the matching state flow, installs a back handler and passes
 * remembered navigation and view model callbacks to the screen. Remembered values are read by slot
 * position, so every remember block must run in the same order on each recomposition.
 */
package app.spirit.messenger.ui

import androidx.compose.animation.AnimatedContentScopeImpl
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.lifecycle.viewmodel.compose.ViewModelKt
import androidx.activity.compose.BackHandler
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.ViewModelKt__ViewModelKt
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.work.Data.Builder
import app.relay.crypto.PinLayer
import app.relay.crypto.addViewModelInitializer
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.spiritmode.ProtectedMediaSettingsUi
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsScreen
import app.spirit.ui.screens.spiritmode.ProtectedMediaSettingsScreen
import app.spirit.ui.screens.spiritmode.SpiritScope
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsUi
import kotlin.jvm.internal.Reflection
import okhttp3.Request
import app.spirit.ui.screens.spiritmode.SpiritModeSettingsActions
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

/**
 * controller drives every navigation action and lambda supplies the keyring keys once. classId
 * selects the screen and also picks the byte passed to SpiritAppInitializer.
 */
class SpiritModeRoutesLambda0(
    private val messenger: Messenger,
    private val controller: NavHostController,
    private val lambda: () -> KeyringPhoneKeys?,
    private val classId: Byte,
) :
    Function4<AnimatedContentScopeImpl, NavBackStackEntry, GapComposer, Int, Any?> {
    override fun invoke(animatedContentScope: AnimatedContentScopeImpl, navBackStackEntry: NavBackStackEntry, gapComposer: GapComposer, changed: Int): Any? {
        // The keys come from lambda only while the slot is still empty, which is on first
        // composition. Later recompositions reuse the stored value, even a stored null.
        val keys = gapComposer.rememberedValue().let {
            if (it === Composer.Empty) {
                val n = lambda.invoke() as KeyringPhoneKeys?
                gapComposer.updateRememberedValue(n)
                n
            } else {
                it
            } as KeyringPhoneKeys?
        }
        // Without keyring keys there is nothing to show.
        keys ?: return Unit
        // The initializer is rebuilt only when messenger or keys is a different instance than last
        // time; otherwise the remembered one is reused.
        val keysChanged = gapComposer.changedInstance(messenger) or gapComposer.changedInstance(keys)
        var initializerFunction = gapComposer.rememberedValue()
        if (keysChanged || initializerFunction === Composer.Empty) {
            // classId 0 passes byte 1 and any other classId passes byte 2, so both screens use one
            // view model type with a different initializer byte.
            initializerFunction = SpiritAppInitializer(messenger, keys, (if (classId.toInt() == 0) 1 else 2).toByte())
            gapComposer.updateRememberedValue(initializerFunction)
        }
        val owner = LocalViewModelStoreOwner.getCurrent(gapComposer)
        // Without an owner, the message is handed to _UtilJvmKt$$ExternalSyntheticLambda0.m and
        // this content returns null instead of Unit, drawing no screen.
        if (owner == null) {
            `_UtilJvmKt$$ExternalSyntheticLambda0`.m("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
            return null
        }
        val factory = addViewModelInitializer(SpiritPrivacyViewModel::class.java, Builder(2), initializerFunction)
        // With the fixed key spirit-privacy, one owner gets the same instance back on later calls.
        // The factory's initializer runs only when nothing is stored under that key yet, so a
        // rebuilt initializer does not replace an existing view model.
        val instance = ViewModelKt__ViewModelKt.viewModel(SpiritPrivacyViewModel::class, owner, "spirit-privacy", factory, ViewModelKt.getViewModelCreationExtras(owner), gapComposer)
        val spiritPrivacyViewModel = instance as SpiritPrivacyViewModel
        when (classId.toInt()) {
            0 -> {
                // SpiritAppEffect is remembered per view model instance and handed to
                // LaunchedEffect with Unit as its key.
                val effectChanged = gapComposer.changedInstance(spiritPrivacyViewModel)
                var effect = gapComposer.rememberedValue()
                if (effectChanged || effect === Composer.Empty) {
                    effect = SpiritAppEffect(spiritPrivacyViewModel, null, 1)
                    gapComposer.updateRememberedValue(effect)
                }
                Updater.LaunchedEffect(gapComposer, Unit, effect as Function2<*, *, *>)
                // Reading settingsState.value below subscribes this content, so each new settings
                // emission recomposes the screen.
                val settingsState = Updater.collectAsState(spiritPrivacyViewModel.settings, gapComposer)
                val backChanged = gapComposer.changedInstance(controller)
                var backAction = gapComposer.rememberedValue()
                if (backChanged || backAction === Composer.Empty) {
                    // Back navigation uses WelcomeAppNavAction 5. This action and actions 6 to 9
                    // are rebuilt only when controller is a different instance.
                    backAction = WelcomeAppNavAction(controller, 5)
                    gapComposer.updateRememberedValue(backAction)
                }
                BackHandler(onBack = backAction as () -> Unit)
                val spiritModeSettingsUi = settingsState.value as SpiritModeSettingsUi
                val firstChanged = gapComposer.changedInstance(controller)
                var firstRemembered = gapComposer.rememberedValue()
                if (firstChanged || firstRemembered === Composer.Empty) {
                    firstRemembered = WelcomeAppNavAction(controller, 6)
                    gapComposer.updateRememberedValue(firstRemembered)
                }
                val firstAction = firstRemembered as Function0<*>
                val settingsChanged = gapComposer.changedInstance(spiritPrivacyViewModel) or gapComposer.changedInstance(controller)
                var settingsRemembered = gapComposer.rememberedValue()
                if (settingsChanged || settingsRemembered === Composer.Empty) {
                    // The PIN chooser callback captures both the view model and controller, so it
                    // is rebuilt when either instance changes.
                    settingsRemembered = PinChooserAction(spiritPrivacyViewModel, controller, 20)
                    gapComposer.updateRememberedValue(settingsRemembered)
                }
                val settingsAction = settingsRemembered as Function1<*, *>
                val secondChanged = gapComposer.changedInstance(controller)
                var secondRemembered = gapComposer.rememberedValue()
                if (secondChanged || secondRemembered === Composer.Empty) {
                    secondRemembered = WelcomeAppNavAction(controller, 7)
                    gapComposer.updateRememberedValue(secondRemembered)
                }
                val secondAction = secondRemembered as Function0<*>
                val thirdChanged = gapComposer.changedInstance(controller)
                var thirdRemembered = gapComposer.rememberedValue()
                if (thirdChanged || thirdRemembered === Composer.Empty) {
                    thirdRemembered = WelcomeAppNavAction(controller, 8)
                    gapComposer.updateRememberedValue(thirdRemembered)
                }
                val thirdAction = thirdRemembered as Function0<*>
                val fourthChanged = gapComposer.changedInstance(controller)
                var fourthRemembered = gapComposer.rememberedValue()
                if (fourthChanged || fourthRemembered === Composer.Empty) {
                    fourthRemembered = WelcomeAppNavAction(controller, 9)
                    gapComposer.updateRememberedValue(fourthRemembered)
                }
                // SpiritModeSettingsActions takes the five callbacks by position: action 6, the PIN chooser action,
                // then actions 7, 8 and 9.
                SpiritModeSettingsScreen(spiritModeSettingsUi, SpiritModeSettingsActions(firstAction as () -> Unit, settingsAction as (SpiritScope) -> Unit, secondAction as () -> Unit, thirdAction as () -> Unit, fourthRemembered as () -> Unit))
            }
            else -> {
                // This branch launches no effect. It collects protectedSettings, uses action 12
                // for back and action 13 for the screen's navigation callback.
                val protectedState = Updater.collectAsState(spiritPrivacyViewModel.protectedSettings, gapComposer)
                val backChanged = gapComposer.changedInstance(controller)
                var backAction = gapComposer.rememberedValue()
                if (backChanged || backAction === Composer.Empty) {
                    backAction = WelcomeAppNavAction(controller, 12)
                    gapComposer.updateRememberedValue(backAction)
                }
                BackHandler(onBack = backAction as () -> Unit)
                val value2 = protectedState.value as ProtectedMediaSettingsUi
                val navChanged = gapComposer.changedInstance(controller)
                var navRemembered = gapComposer.rememberedValue()
                if (navChanged || navRemembered === Composer.Empty) {
                    navRemembered = WelcomeAppNavAction(controller, 13)
                    gapComposer.updateRememberedValue(navRemembered)
                }
                val navAction = navRemembered as Function0<*>
                val modelChanged = gapComposer.changedInstance(spiritPrivacyViewModel)
                var protectByDefault = gapComposer.rememberedValue()
                if (modelChanged || protectByDefault === Composer.Empty) {
                    // The bound reference is remembered per view model instance, so a
                    // recomposition with the same view model passes the same function object to
                    // the screen.
                    protectByDefault = spiritPrivacyViewModel::onProtectByDefault
                    gapComposer.updateRememberedValue(protectByDefault)
                }
                ProtectedMediaSettingsScreen(value2, navAction as () -> Unit, protectByDefault as (Any) -> Unit)
            }
        }
        // Unit is returned for a drawn screen and also for missing keys; null is returned only
        // when no ViewModelStoreOwner exists.
        return Unit
    }
}
