/*
 * Runs as a no-argument callback that either starts spirit verification on the view model's driver
 * or raises the intro flag so the intro is shown instead.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class ChatRouteSpiritVerify(
    private val vm: ConversationViewModel,
    private val context: Context,
    private val cameraPrefs: SharedPreferences,
    private val spiritIntroState: MutableState<Boolean>,
) : kotlin.jvm.functions.Function0<Unit> {
    override fun invoke() {
        val cameraGranted = context.checkSelfPermission(
            android.Manifest.permission.CAMERA,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
        // Verification needs both camera permission and a stored intro_seen of true; a missing key
        // reads as false, so first use always shows the intro.
        if (cameraGranted && cameraPrefs.getBoolean("intro_seen", false)) {
            vm.spiritDriver?.verify()
        } else {
            spiritIntroState.value = true
        }
    }
}
