/*
 * Holds the sign-up flow's state as separate flows: the backup password screen, PIN setup for a
 * new account, and rejection errors for verification and username. The chooser is given an updater
 * and a getter for that same pin flow, so both work on one PIN state.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.UserFacingException
import androidx.navigation.NavHostController
import app.spirit.ui.screens.onboarding.BackupPasswordUiState
import app.spirit.ui.screens.onboarding.DiscoverabilityUiState
import app.spirit.ui.screens.onboarding.PasswordStrength
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/** Sign-up view-model: holds the backup password, PIN setup and account choice state. */
internal class SignUpViewModel(
  val setup: AppSession,
) : ViewModel() {
  val scope = viewModelScope

  val backup = MutableStateFlow(BackupPasswordUiState())

  val pin = MutableStateFlow(PinSetupUiState(PinPurpose.NewAccount))
  val chooser = PinChooser(PinPurpose.NewAccount, { pin.value }, { pin.value = it })
  val verificationRejected = MutableStateFlow<UserFacingException?>(null)
  val usernameRejected = MutableStateFlow<UserFacingException?>(null)
  val done = MutableStateFlow(false)

  var ticket: String? = null
  var username = ""
  var discoverable = false

  /** Backup password kept in memory during setup; wiped when the view-model is cleared. */
  var backupPassword: CharArray? = null

  /** Takes the ticket the verification step earned. */
  fun onVerified(verify: VerifyViewModel) {
    ticket = verify.ticket
  }

  fun acknowledgeUsernameRejection() {
    usernameRejected.value = null
  }

  fun acknowledgeVerificationRejection() {
    verificationRejected.value = null
  }

  fun onDiscoverability(state: DiscoverabilityUiState, controller: NavHostController) {
    username = state.username
    discoverable = state.discoverable
    controller.navigate("signup/backup")
  }

  /** Keeps the typed backup password for after registration; false (with the reason shown) when it won't do. */
  fun submitBackup(): Boolean {
    val current = backup.value
    val error = when {
      current.strength == PasswordStrength.TooShort -> "Use a longer password."
      current.password != current.confirm -> "The passwords don't match."
      else -> null
    }
    if (error != null) {
      backup.update { it.copy(error = error) }
      return false
    }
    backupPassword?.fill('\u0000')
    backupPassword = current.password.toCharArray()
    backup.update { it.copy(error = null) }
    return true
  }

  /** The skip was confirmed: the dialog closes and sign-up goes on without a backup. */
  fun dismissSkipThenSubmitBackup(): Boolean {
    backup.update { it.copy(confirmingSkip = false) }
    backupPassword?.fill('\u0000')
    backupPassword = null
    return true
  }

  /**
   * Overwrites the password characters with zeros before dropping the reference, so the array no
   * longer holds them in memory.
   */
  override fun onCleared() {
    backupPassword?.fill('\u0000')
    backupPassword = null
  }
}
