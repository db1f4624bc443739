/*
 * Runs a BiometricPrompt limited to strong biometrics around a caller-supplied Cipher and turns
 * its callbacks into a single suspended SpiritAuthResult. authenticate builds the prompt from the
 * activity provider on the main thread. It then resumes the coroutine from whichever callback
 * fires first, and cancelling the coroutine dismisses the prompt. strongBiometricStatus is a
 * pre-check that uses the same Permanent/Temporary split as the error mapping.
 */
package app.spirit.messenger.spiritmode

import android.content.Context

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import javax.crypto.Cipher

import kotlin.coroutines.resume

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * The hardware path. BiometricPrompt with a STRONG CryptoObject authenticates first,
 * and the cipher is handed back only after the prompt succeeds.
 */
class AndroidXSpiritAuthenticator(private val context: Context, private val activity: () -> FragmentActivity) {

    /**
     * The prompt is created on the main thread and its callbacks arrive on the main executor, so
     * the isActive checks and resume calls run one after another, never concurrently.
     */
    suspend fun authenticate(purpose: SpiritAuthPurpose, cipher: Cipher): SpiritAuthResult = withContext(Dispatchers.Main) {
        suspendCancellableCoroutine<SpiritAuthResult> { cont ->
            val executor = ContextCompat.getMainExecutor(context)
            val callback = object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // The Cipher is now authenticated.
                    val authed = result.cryptoObject?.cipher
                    // A success whose result carries no cipher is reported as Failed, so
                    // Authorised always holds the cipher returned by the prompt.
                    val out = if (authed != null) SpiritAuthResult.Authorised(authed) else SpiritAuthResult.Failed
                    // The isActive guard stops a late callback from resuming a continuation that
                    // was already resumed or cancelled.
                    if (cont.isActive) cont.resume(out)
                }

                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Examples: pressing the negative button gives Cancelled, a lockout gives
                    // Unavailable(Temporary), and any unlisted code falls through to Failed.
                    val out = when (errorCode) {
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_CANCELED -> SpiritAuthResult.Cancelled
                        // Missing hardware is the only error treated as permanent; lockouts,
                        // missing enrollment and pending security updates can change, so they are
                        // Temporary.
                        BiometricPrompt.ERROR_HW_NOT_PRESENT -> SpiritAuthResult.Unavailable(UnavailableKind.Permanent)
                        BiometricPrompt.ERROR_LOCKOUT,
                        BiometricPrompt.ERROR_LOCKOUT_PERMANENT,
                        BiometricPrompt.ERROR_HW_UNAVAILABLE,
                        BiometricPrompt.ERROR_NO_BIOMETRICS,
                        BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL,
                        BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> SpiritAuthResult.Unavailable(UnavailableKind.Temporary)
                        else -> SpiritAuthResult.Failed
                    }
                    if (cont.isActive) cont.resume(out)
                }
            }
            // activity() is called on every authentication, so the prompt attaches to whatever
            // activity the provider returns at that moment.
            val prompt = BiometricPrompt(activity(), executor, callback)
            val title = when (purpose) {
                SpiritAuthPurpose.ENROLL -> "Set up protected Protected Space"
                SpiritAuthPurpose.RECOVER -> "Recover this device"
                SpiritAuthPurpose.UNLOCK, SpiritAuthPurpose.SpiritMode, SpiritAuthPurpose.ProtectedMedia -> "Open Protected Space"
            }
            val negative = when (purpose) {
                SpiritAuthPurpose.ENROLL -> "Cancel"
                SpiritAuthPurpose.RECOVER -> "Cancel"
                SpiritAuthPurpose.UNLOCK, SpiritAuthPurpose.SpiritMode, SpiritAuthPurpose.ProtectedMedia -> "Lock"
            }
            // BiometricPrompt requires negative button text when device credentials are not
            // allowed. Confirmation is required so that passive biometrics still need an explicit
            // tap.
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(title)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText(negative)
                .setConfirmationRequired(true)
                .build()
            prompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            // Cancelling the caller's coroutine dismisses the prompt; any resulting error callback
            // is then ignored by the isActive guard.
            cont.invokeOnCancellation { prompt.cancelAuthentication() }
        }
    }

    /**
     * null means strong biometrics are usable now; a non-null value tells the caller whether
     * retrying later could help.
     */
    fun strongBiometricStatus(): UnavailableKind? =
        when (BiometricManager.from(context).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)) {
            BiometricManager.BIOMETRIC_SUCCESS -> null
            BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED,
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE -> UnavailableKind.Permanent
            // Any other state is reported as Temporary.
            else -> UnavailableKind.Temporary
        }
}
