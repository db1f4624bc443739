/*
 * Decides whether biometric unlock may be offered (id 0), or cancels biometric setup and destroys
 * the biometric keys (other ids). The offer path compares the stored record's boot counter and PIN
 * time with the session's current values. Any reason to ask for the PIN first wins over the
 * prompt. A cipher-backed prompt is built only when no such reason applies and biometrics are
 * supported.
 */
package app.spirit.messenger.data

import android.os.Build
import app.relay.storage.BiometricInvalidatedException
import app.relay.storage.BiometricPolicy.PinReason
import app.relay.storage.PinGuard
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend bodies run by [AppSession]: the biometric offer (0) or dropping the biometric setup (otherwise).
 */
internal class AppSessionBiometricOffer(
  val `data`: app.spirit.messenger.data.AppSession,
  val classId: Byte,
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    when (classId) {
      0.toByte() -> {
        // Below API 30, or with no stored biometric keys, the result is always None.
        if (Build.VERSION.SDK_INT >= (30)) {
          val biometricKeys = `data`.biometricKeys
          if (biometricKeys.exists()) {
            val rec = biometricKeys.record()
            val boot = `data`.bootCount.invoke()
            val now = `data`.elapsedRealtime.invoke()
            val reason = if (rec == null) {
              PinReason.NoRecord
            } else if (rec.pinRequired) {
              PinReason.Failed
            } else if (boot == null || rec.bootCount < 0 || boot != rec.bootCount || now < rec.pinAt) {
              PinReason.Restarted
            } else if (now - rec.pinAt >= 259_200_000L) {
              // The last PIN entry is 72 hours old or more.
              PinReason.Expired
            } else {
              null
            }
            if (reason != null) return BiometricOffer.PinFirst(reason)
            if (`data`.biometricSupported() && Build.VERSION.SDK_INT >= (30)) {
              try {
                return BiometricOffer.Prompt(PinGuard(biometricKeys.unlockCipher(), 0x1a))
              } catch (it: BiometricInvalidatedException) {
                // The enrolled biometrics changed: offer nothing.
              } catch (it: Exception) {
                // Keystore error: fail safe to PIN entry.
                biometricKeys.requirePin()
              }
            }
          }
        }
        return BiometricOffer.None.INSTANCE
      }
      else -> {
        `data`.cancelBiometricSetup()
        `data`.biometricKeys.destroy()
        return Unit
      }
    }
  }
}
