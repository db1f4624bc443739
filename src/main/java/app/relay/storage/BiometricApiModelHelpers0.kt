/*
 * Wraps single platform calls from newer Android API levels, taking the builder, manager or
 * controller as a parameter so callers can reach them from behind an SDK check. BiometricKeys
 * calls applyUserAuthParameters this way for API 30.
 */
package app.relay.storage

import android.app.ActivityManager
import android.graphics.Insets
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.view.WindowInsets
import android.view.WindowInsetsController

internal object BiometricApiModelHelpers0 {
    fun canAuthenticate(biometricManager: BiometricManager) =
        biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)

    /**
     * Only the light navigation bar bit is affected; flags sets or clears it.
     */
    fun setBarsAppearance16(
        controller: WindowInsetsController,
        flags: Int,
    ) = controller.setSystemBarsAppearance(flags, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS)

    /**
     * Only the light status bar bit is affected; flags sets or clears it.
     */
    fun setBarsAppearance8(
        controller: WindowInsetsController,
        flags: Int,
    ) = controller.setSystemBarsAppearance(flags, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)

    fun allowAuthenticators(builder: BiometricPrompt.Builder) =
        builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)

    /**
     * A timeout of 0 means every key use needs a fresh strong biometric; this returns the builder,
     * while applyUserAuthParameters makes the same call and returns nothing.
     */
    fun setUserAuthParameters(builder: KeyGenParameterSpec.Builder) =
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)

    /**
     * A null package, pid 0 and limit 0 ask for all recorded exits of this app.
     */
    fun historicalProcessExitReasons(activityManager: ActivityManager) = activityManager.getHistoricalProcessExitReasons(null, 0, 0)

    fun applyUserAuthParameters(builder: KeyGenParameterSpec.Builder) {
        builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
    }

    fun applyInsets(
        builder: WindowInsets.Builder,
        typeMask: Int,
        insets: Insets,
    ) = builder.setInsets(typeMask, insets)

    /**
     * An appearance of zero clears every bit in mask.
     */
    fun clearSystemBarsAppearance(
        controller: WindowInsetsController,
        mask: Int,
    ) = controller.setSystemBarsAppearance(0, mask)
}
