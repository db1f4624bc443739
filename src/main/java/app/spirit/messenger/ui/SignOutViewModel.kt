/*
 * Runs a sign-out dialog whose state is null while it is closed. checkBackup fetches the backup
 * status and opens the dialog at a warning step or a confirm step. signOut then shows Working and
 * ends either at Failed with a message, leaving the dialog open, or by setting done. Cancellation
 * is rethrown in both calls so the scope can stop them.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.BackupStatus
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.UserFacingException
import app.spirit.ui.screens.profile.SignOutStep
import app.spirit.ui.screens.profile.SignOutUi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * View-model for signing out: checks the backup status first, then signs the
 * account out and reports completion through [done].
 */
internal class SignOutViewModel(
  val accounts: Messenger,
  val lock: AppSession,
) : ViewModel() {

  val scope = viewModelScope
  val state = MutableStateFlow<SignOutUi?>(null)
  val done = MutableStateFlow(false)

  fun onDismiss() {
    // Dismissal is ignored while the sign-out call runs, so the Working step cannot be closed
    // mid-call.
    if (state.value?.step == SignOutStep.Working) return
    state.value = null
  }

  fun checkBackup() {
    scope.launch {
      val status = try {
        accounts.backupStatus()
      } catch (error: CancellationException) {
        // Rethrown before the general Exception catch so that cancellation is not turned into a
        // status.
        throw error
      } catch (error: Exception) {
        // status unknown: treat the backup as off
        BackupStatus.Off
      }
      state.value = SignOutUi(
        when (status) {
          // no usable backup: warn before confirming
          BackupStatus.Off, BackupStatus.Unavailable -> SignOutStep.BackupOff
          else -> SignOutStep.Confirm
        }
      )
    }
  }

  /**
   * Confirmed. Signs out; on failure the error is shown and the flow stays open,
   * on success [done] is set.
   */
  fun signOut() {
    // Set synchronously before launching, so the dismiss guard applies at once.
    state.value = SignOutUi(SignOutStep.Working)
    scope.launch {
      try {
        accounts.signOut()
      } catch (error: CancellationException) {
        throw error
      } catch (error: UserFacingException) {
        state.value = SignOutUi(SignOutStep.Failed, error = error.message)
        return@launch
      } catch (error: Exception) {
        state.value = SignOutUi(
          SignOutStep.Failed,
          error = "Something went wrong. Nothing was removed. Please try again.",
        )
        return@launch
      }
      // Reached only when signOut returned without throwing, because both failure branches return
      // early.
      done.value = true
    }
  }
}
