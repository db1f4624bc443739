/*
 * The Spirit Mode set-up's input handlers and its factory. Typing clears the shown error; start
 * and the password confirm go through the route's bound actions, which guard against a second tap
 * while work runs. The factory wires the view model to the messenger, the app PIN check, the
 * phone's capability and the unlocked epoch's PIN key.
 */
package app.spirit.messenger.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.biometric.BiometricManager
import androidx.compose.animation.AnimatedContentScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.variant.VariantRoutesAction
import kotlinx.coroutines.flow.update

fun SpiritSetUpViewModel.onStart() {
    VariantRoutesAction(0, this, SpiritSetUpViewModel::class.java, "onStart", "onStart()V", 0, 7).invoke()
}

fun SpiritSetUpViewModel.onPinChange(pin: String) = state.update { it.copy(pin = pin.filter(Char::isDigit).take(12), error = null) }

fun SpiritSetUpViewModel.onPasswordChange(password: String) = state.update { it.copy(password = password, error = null) }

/** Confirms the password the screen shows; the bound action reads it from the state. */
fun SpiritSetUpViewModel.onPasswordConfirm(password: String) {
    if (state.value.password != password) state.update { it.copy(password = password) }
    VariantRoutesAction(0, this, SpiritSetUpViewModel::class.java, "onPasswordConfirm", "onPasswordConfirm()V", 0, 9).invoke()
}

internal fun createSpiritSetUpViewModel(
    messenger: Messenger,
    keys: KeyringPhoneKeys,
    session: AppSession,
    context: Context,
): SpiritSetUpViewModel {
    val app = context.applicationContext
    return SpiritSetUpViewModel(
        messenger,
        { messenger.backupStatus() },
        { pin -> session.confirmPin(pin) },
        keys,
        {
            val keyguard = app.getSystemService(KeyguardManager::class.java)
            SpiritCapabilityStatus(
                secureLock = keyguard?.isDeviceSecure == true,
                frontCamera = app.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT),
            )
        },
        // A copy: the view model wipes the key it is given, the epoch keeps its own.
        { (SpiritModeRuntime.pinEpoch.spiritPinKey() as? ByteArray)?.copyOf() },
        {
            BiometricManager.from(app).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
                BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        },
    )
}

/**
 * The Done step's action: leaves the finished set-up the way the system back does (the route's
 * back handler pops it). [function] is the route's leaving-the-app callback, which opens the
 * lock's grace window; nothing leaves the app here, so it isn't run.
 */
internal fun continueSpiritSetUp(scope: AnimatedContentScope, context: Context, function: () -> Unit) {
    @Suppress("DEPRECATION")
    (context as? ComponentActivity)?.onBackPressed()
}
