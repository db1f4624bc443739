/*
 * Holds the NewBackup flow's state. At creation it asks on the IO dispatcher whether a Spirit pin
 * is needed, and if so it reads the recovery state into private flags. PIN-gate dismissal and
 * password errors are applied straight to the shared state. busy acts as the lock that keeps the
 * gate open during a save.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BackupStatus
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.StartNewBackupSuspend
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.ui.screens.onboarding.NewBackupUiState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Drives the shared NewBackup flow: the Messenger password step and the Spirit backup PIN gate. */
class NewBackupViewModel(
  internal val accounts: Messenger,
  internal val lock: AppSession,
  private val spirit: SpiritModeRoutesNewBackupSpirit,
) : ViewModel() {

  private var keysInvalid = false
  internal var pinConfirmed = false
  private var recovery = false

  private val io: CoroutineDispatcher = Dispatchers.IO
  internal val scope = viewModelScope

  val state = MutableStateFlow(NewBackupUiState())

  init {
    scope.launch {
      // Whether a Spirit pin is needed at all; on failure assume it is.
      val needs = withContext(io) { runCatching { spirit.needsFingerprint() }.getOrDefault(true) }
      if (needs) readSpirit(spirit) else {
        // With backup off, the flow turns it on even when no Spirit pin is needed.
        val off = runCatching { accounts.backupStatus() == BackupStatus.Off }.getOrDefault(false)
        state.update { it.copy(turningOn = off) }
      }
    }
  }

  /** Dismiss the Spirit backup PIN gate without committing. Ignored mid-flight so a save
   *  is never abandoned half-done. */
  fun onPinDismiss() { if (!state.value.busy) state.update { it.copy(pin = null, pinError = null) } }

  /**
   * Also clears busy, so the form is usable again after a failed attempt.
   */
  fun passwordError(msg: String) =
    state.update { it.copy(busy = false, password = it.password.copy(error = msg, submitting = false)) }

  /** Reads whether a recovery file exists and whether it still needs finishing; on failure
   *  assumes a recovery that does not. */
  suspend fun readSpirit(s: SpiritModeRoutesNewBackupSpirit) {
    val (recoveryExists, needed) = withContext(io) {
      // On failure, recovery is taken to exist while keysInvalid ends up false.
      runCatching { s.keys.recoveryExists() to spiritRecoveryNeeded() }.getOrDefault(true to false)
    }
    recovery = recoveryExists
    keysInvalid = recoveryExists && needed
    // With backup off, the flow turns it on (the enable page hands over to it).
    val off = runCatching { accounts.backupStatus() == BackupStatus.Off }.getOrDefault(false)
    state.update { it.copy(spiritMoves = recovery && !keysInvalid, spiritLost = keysInvalid, turningOn = off) }
  }

  /**
   * Starts the new backup under [password]. With Spirit Mode's recovery on this phone, its copy
   * moves to the new password: the fingerprint authorises the Spirit keys and the PIN epoch gives
   * the PIN key (without one, the password step's app-PIN prompt opens and false is returned).
   * Where the Spirit keys were lost, Spirit Mode is set up again under the new password instead.
   */
  internal suspend fun startBackup(password: CharArray): Boolean {
    val pinKey = if (recovery) SpiritModeRuntime.pinEpoch.spiritPinKey() as ByteArray? else null
    if (recovery && pinKey == null) {
      state.update { it.copy(busy = false, password = it.password.copy(submitting = false, pin = "", pinError = null)) }
      return false
    }
    try {
      if (!recovery || keysInvalid) {
        if (state.value.turningOn) accounts.enableBackup(password) else accounts.startNewBackup(password)
        // A set-up that fails leaves it for the person to do next; the new backup stands.
        if (pinKey != null) runCatching { spirit.setUpAgain(pinKey, password) }.isSuccess
          .let { again -> state.update { it.copy(spiritSetUpAgain = again, spiritNext = !again) } }
        return true
      }
      val authorised = spirit.fingerprint() as? NewBackupFingerprint.Authorised
        ?: throw UserFacingException("Confirm with your fingerprint so Spirit Mode's recovery moves to the new password.", null)
      accounts.work { StartNewBackupSuspend(accounts, password, spirit.replacement(pinKey!!, authorised.spiritMode, authorised.vault))() }
      return true
    } finally {
      pinKey?.fill(0)
    }
  }

  /** The password step's app-PIN prompt: a right PIN opens Spirit's PIN epoch and the backup starts again. */
  fun onPasswordPin() {
    val pin = state.value.password.pin
    if (pin == null || state.value.busy) return
    state.update { it.copy(busy = true) }
    scope.launch {
      val problem = appPinProblem(lock, pin)
      state.update { it.copy(busy = false, password = it.password.copy(pin = if (problem == null) null else "", pinError = problem)) }
      if (problem == null) SpiritAppActionRef(0, this@NewBackupViewModel, NewBackupViewModel::class.java, "onContinue", "onContinue()V", 0, 17)()
    }
  }
}
