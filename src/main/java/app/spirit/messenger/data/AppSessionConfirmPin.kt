/*
 * Checks an entered PIN (id 0) or uses it to start biometric enrollment (other ids). Both paths
 * first ask guard for a backoff wait, then unlock keyManager with the PIN and start the spirit
 * epoch from the resulting latch. A wrong PIN ends the epoch. Once guard demands a wipe, the open
 * PhotoPrep is locked and the data is wiped.
 */
package app.spirit.messenger.data

import android.os.Build
import androidx.compose.runtime.Latch
import app.relay.storage.PinGuard
import app.relay.storage.WrongPinException
import app.spirit.messenger.spiritmode.SpiritPinEpoch
import kotlinx.coroutines.CoroutineScope

/**
 * Suspend bodies run by [AppSession] with an entered PIN: checking it (0) or starting the biometric setup (otherwise).
 */
internal class AppSessionConfirmPin(
  val `data`: app.spirit.messenger.data.AppSession,
  val pin: CharArray,
  val classId: Byte,
) : suspend (CoroutineScope) -> Any? {
  override suspend fun invoke(scope: CoroutineScope): Any? {
    when (classId) {
      0.toByte() -> {
        val wait0 = `data`.guard.beginAttempt(`data`.clock.invoke())
        // A positive wait means the backoff is still running, so the PIN is not tried at all.
        if (wait0 > 0L) return PinCheckResult.Wait(wait0)
        try {
          val keyManager = `data`.keyManager
          val latch = keyManager.unlock(pin, keyManager::persist)
          `data`.startSpiritEpoch(latch)
          // The latch is wiped as soon as the epoch has been started from it, because nothing else
          // on this path keeps it.
          latch.wipe()
          `data`.guard.succeeded()
          `data`.pinEntered()
          return PinCheckResult.Ok
        } catch (it: WrongPinException) {
          `data`.spiritPinEpochEnds(SpiritPinEpoch.EndReason.WrongPin)
          if (`data`.guard.mustWipe()) {
            AppGraph.current(`data`.databaseName)?.lock()
            `data`.wipeAfterWrongPins()
            return PinCheckResult.Wiped
          }
          // For example, four failures with wiping enabled report 10 - 4 = 6 attempts left. With
          // wiping off, the count is null.
          val s = `data`.guard.status(`data`.clock.invoke())
          // Attempts left before the wipe, when wiping is enabled.
          return PinCheckResult.Wrong(s.waitMs, if (s.wipeEnabled) 10 - s.failures else null)
        }
      }
      else -> {
        if (Build.VERSION.SDK_INT < (30) || !`data`.biometricSupported()) {
          return BiometricSetupStart.Failed("Fingerprint or face unlock isn't available on this phone.")
        }
        val wait0 = `data`.guard.beginAttempt(`data`.clock.invoke())
        if (wait0 > 0L) return BiometricSetupStart.Wait(wait0)
        val latch: Latch
        try {
          val keyManager = `data`.keyManager
          latch = keyManager.unlock(pin, keyManager::persist)
          `data`.startSpiritEpoch(latch)
        } catch (it: WrongPinException) {
          `data`.spiritPinEpochEnds(SpiritPinEpoch.EndReason.WrongPin)
          if (`data`.guard.mustWipe()) {
            AppGraph.current(`data`.databaseName)?.lock()
            `data`.wipeAfterWrongPins()
            return BiometricSetupStart.Wiped
          }
          val s = `data`.guard.status(`data`.clock.invoke())
          return BiometricSetupStart.Wrong(s.waitMs, if (s.wipeEnabled) 10 - s.failures else null)
        }
        // Success is recorded right after the PIN is verified and before enrollment, so a later
        // keystore failure still counts as a correct PIN.
        `data`.guard.succeeded()
        try {
          check(Build.VERSION.SDK_INT >= 30) { "Android 11+ only" }
          val cipher = `data`.biometricKeys.enrollCipher()
          // Any earlier pending latch is wiped before it is replaced, so only one unlocked latch
          // waits for the biometric prompt.
          `data`.pendingSetup?.wipe()
          `data`.pendingSetup = latch
          return BiometricSetupStart.Prompt(PinGuard(cipher, 0x1a))
        } catch (it: Exception) {
          // The new latch and the biometric keys are discarded. If enrollCipher threw, the earlier
          // pendingSetup is left in place.
          latch.wipe()
          `data`.biometricKeys.destroy()
          return BiometricSetupStart.Failed("Fingerprint or face unlock couldn't be set up on this phone.")
        }
      }
    }
  }
}
