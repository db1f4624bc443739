/*
 * The optimizer put the new-backup flow's password step under this name: it starts the new backup
 * with the typed password (moving Spirit Mode's recovery to it where the phone has one), then the
 * flow shows it done; a step still waiting on the app PIN stays. A refusal shows under the
 * password field and the form can be used again. The password copy is wiped on every outcome.
 */
package androidx.compose.foundation

import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.ui.NewBackupViewModel
import app.spirit.ui.screens.onboarding.BackupPasswordUiState
import app.spirit.ui.screens.onboarding.NewBackupStep
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

class MutatorMutexMutateWith2(
    private val password: BackupPasswordUiState,
    private val model: NewBackupViewModel,
    private val completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val chars = password.password.toCharArray()
        try {
            if (!model.startBackup(chars)) return
            model.state.update { it.copy(busy = false, step = NewBackupStep.Done, password = BackupPasswordUiState()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: UserFacingException) {
            model.passwordError(e.message ?: "The backup couldn't be started. Please try again.")
        } catch (e: Exception) {
            model.passwordError("The backup couldn't be started. Please try again.")
        } finally {
            chars.fill('\u0000')
        }
    }
}
