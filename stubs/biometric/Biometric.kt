// Stand-in for androidx.biometric (biometric 1.2.0): a device piece. The host has no sensor, so
// BiometricManager reports no hardware and a prompt fails with ERROR_HW_NOT_PRESENT, unless the start
// or a test sets hostSensor to answer as the person at the sensor would (true = a matching finger).
package androidx.biometric

import android.app.Activity
import android.content.Context
import java.util.concurrent.Executor
import javax.crypto.Cipher

class BiometricManager private constructor() {
    object Authenticators {
        const val BIOMETRIC_STRONG = 0x000F
        const val BIOMETRIC_WEAK = 0x00FF
        const val DEVICE_CREDENTIAL = 0x8000
    }

    fun canAuthenticate(authenticators: Int): Int =
        if (BiometricPrompt.hostSensor != null) BIOMETRIC_SUCCESS else BIOMETRIC_ERROR_NO_HARDWARE

    companion object {
        const val BIOMETRIC_SUCCESS = 0
        const val BIOMETRIC_ERROR_HW_UNAVAILABLE = 1
        const val BIOMETRIC_ERROR_NONE_ENROLLED = 11
        const val BIOMETRIC_ERROR_NO_HARDWARE = 12
        const val BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED = 15
        const val BIOMETRIC_ERROR_UNSUPPORTED = -2

        @JvmStatic
        fun from(context: Context): BiometricManager = BiometricManager()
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

    fun authenticate(info: PromptInfo, crypto: CryptoObject) {
        val sensor = hostSensor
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

        /** The person at the host's sensor: null = no sensor; else answers each prompt. */
        @JvmStatic
        @Volatile
        var hostSensor: ((PromptInfo) -> Boolean)? = null
    }
}
