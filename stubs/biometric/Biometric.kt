// Stand-in for androidx.biometric (biometric 1.2.0): a device piece. As the library does on a phone,
// it asks the phone's own biometrics (the platform BiometricManager and BiometricPrompt): what the
// platform manager answers, and a prompt the platform shows and the person answers (or, where the manager
// says it can't authenticate, the platform's error at once). A test may set
// hostSensor instead, to answer each prompt at once (true = a matching finger).
package androidx.biometric

import android.app.Activity
import android.content.Context
import java.util.concurrent.Executor
import javax.crypto.Cipher

class BiometricManager private constructor(private val context: Context) {
    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
        const val BIOMETRIC_WEAK = 0x00FF
        const val DEVICE_CREDENTIAL = 0x8000
    }

    fun canAuthenticate(authenticators: Int): Int = when {
        BiometricPrompt.hostSensor != null -> BIOMETRIC_SUCCESS
        else -> context.getSystemService(android.hardware.biometrics.BiometricManager::class.java)
            ?.canAuthenticate(authenticators) ?: BIOMETRIC_ERROR_NO_HARDWARE
    }

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_ERROR_HW_UNAVAILABLE = 1
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11
        const val BIOMETRIC_ERROR_NO_HARDWARE = 12
        const val BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED = 15
        const val BIOMETRIC_ERROR_UNSUPPORTED = -2

        @JvmStatic
        fun from(context: Context): BiometricManager = BiometricManager(context)
    }
}

class BiometricPrompt(private val activity: Activity, private val executor: Executor, private val callback: AuthenticationCallback) {
    class CryptoObject(val cipher: Cipher?)

    class AuthenticationResult(val cryptoObject: CryptoObject?)

    abstract class AuthenticationCallback {
        open fun onAuthenticationError(errorCode: Int, errString: CharSequence) {}
        open fun onAuthenticationSucceeded(result: AuthenticationResult) {}
        open fun onAuthenticationFailed() {}
    }

    class PromptInfo private constructor(val title: CharSequence, val negativeButtonText: CharSequence, val allowedAuthenticators: Int) {
        class Builder {
            private var title: CharSequence = ""
            private var negative: CharSequence = ""
            private var authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK
            fun setTitle(title: CharSequence) = apply { this.title = title }
            fun setNegativeButtonText(text: CharSequence) = apply { negative = text }
            fun setAllowedAuthenticators(authenticators: Int) = apply { this.authenticators = authenticators }
            fun setConfirmationRequired(required: Boolean) = this
            fun build(): PromptInfo = PromptInfo(title, negative, authenticators)
        }
    }

    @Volatile private var cancelled = false
    private val cancel = android.os.CancellationSignal()

    fun authenticate(info: PromptInfo, crypto: CryptoObject) {
        val sensor = hostSensor ?: return platform(info, crypto)
        executor.execute {
            when {
                cancelled -> callback.onAuthenticationError(ERROR_CANCELED, "Cancelled")
                sensor == null -> callback.onAuthenticationError(ERROR_HW_NOT_PRESENT, "No biometric hardware")
                sensor(info) -> callback.onAuthenticationSucceeded(AuthenticationResult(crypto))
                else -> callback.onAuthenticationError(ERROR_LOCKOUT, "Too many attempts")
            }
        }
    }

    fun cancelAuthentication() {
        cancelled = true
        cancel.cancel()
    }

    /** The phone's own prompt: its answer comes to [callback] on [executor]. */
    private fun platform(info: PromptInfo, crypto: CryptoObject) {
        // A phone that can't authenticate so (no sensor, none enrolled) answers with its error at once; the codes are the manager's.
        val status = BiometricManager.from(activity).canAuthenticate(info.allowedAuthenticators)
        if (status != BiometricManager.BIOMETRIC_SUCCESS) return executor.execute {
            callback.onAuthenticationError(status, if (status == ERROR_NO_BIOMETRICS) "No biometrics enrolled" else "Biometrics aren't available")
        }
        val prompt = android.hardware.biometrics.BiometricPrompt.Builder(activity).setTitle(info.title)
            .setNegativeButton(info.negativeButtonText, executor) { _, _ -> callback.onAuthenticationError(ERROR_NEGATIVE_BUTTON, info.negativeButtonText) }
            .setAllowedAuthenticators(info.allowedAuthenticators).build()
        val answer = object : android.hardware.biometrics.BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback.onAuthenticationError(errorCode, errString)
            override fun onAuthenticationFailed() = callback.onAuthenticationFailed()
            override fun onAuthenticationSucceeded(result: android.hardware.biometrics.BiometricPrompt.AuthenticationResult) =
                callback.onAuthenticationSucceeded(AuthenticationResult(crypto))
        }
        val platformCrypto = crypto.cipher?.let { android.hardware.biometrics.BiometricPrompt.CryptoObject(it) }
        if (platformCrypto != null) prompt.authenticate(platformCrypto, cancel, executor, answer) else prompt.authenticate(cancel, executor, answer)
    }

    companion object {
        const val ERROR_HW_UNAVAILABLE = 1
        const val ERROR_UNABLE_TO_PROCESS = 2
        const val ERROR_TIMEOUT = 3
        const val ERROR_NO_SPACE = 4
        const val ERROR_CANCELED = 5
        const val ERROR_LOCKOUT = 7
        const val ERROR_VENDOR = 8
        const val ERROR_LOCKOUT_PERMANENT = 9
        const val ERROR_USER_CANCELED = 10
        const val ERROR_NO_BIOMETRICS = 11
        const val ERROR_HW_NOT_PRESENT = 12
        const val ERROR_NEGATIVE_BUTTON = 13
        const val ERROR_NO_DEVICE_CREDENTIAL = 14
        const val ERROR_SECURITY_UPDATE_REQUIRED = 15

        /** A test's sensor, answering each prompt at once; null = the phone's own biometrics answer. */
        @JvmStatic
        @Volatile
        var hostSensor: ((PromptInfo) -> Boolean)? = null
    }
}
