/*
 * Verifies a typed backup password while a guard limits how often it may be tried. Each check
 * first asks the guard, on the IO dispatcher, how long to wait. Only when that wait is zero does
 * it verify the password, then report success, failure or abandonment back to the guard before
 * publishing the outcome into state.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.backupCheckPassed
import app.spirit.ui.screens.onboarding.BackupCheckUiState
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks a typed backup password, counting every try against the attempt
 * budget kept by [RecoveryPasswordGuard].
 */
internal class BackupCheckViewModel(
    private val accounts: Messenger,
    internal val guard: RecoveryPasswordGuard,
) : ViewModel() {
    private val io: CoroutineDispatcher = Dispatchers.IO
    internal val scope = viewModelScope

    val state = MutableStateFlow(BackupCheckUiState("", false, null, null))

    fun onCheck(s: BackupCheckUiState) {
        scope.launch {
            val waitMs = withContext(io) { guard.beginAttempt() }
            if (waitMs > 0) {
                state.update {
                    // Rounds up to whole seconds, so 1500 ms shows 2 and 1000 ms shows 1, and it
                    // never shows 0 while any wait remains.
                    val seconds = (waitMs + 999) / 1000
                    it.copy(password = "", checking = false, wait = "Too many tries. Wait $seconds seconds, then try again.")
                }
                return@launch
            }
            val ok: Boolean
            // A char array lets the secret be wiped in finally, whatever the check does.
            val pw = s.password.toCharArray()
            try {
                ok = accounts.checkBackupPassword(pw)
            } catch (e: CancellationException) {
                // Cancellation is an Exception too, so it must be caught before the general
                // handler. The abandonment is reported without cancellation and then rethrown, so
                // the coroutine still ends cancelled.
                withContext(NonCancellableIo) { guard.attemptAbandoned() }
                throw e
            } catch (_: Exception) {
                withContext(io) { guard.attemptAbandoned() }
                state.update { it.copy(checking = false, wait = "Couldn't check just now. Try again.") }
                return@launch
            } finally {
                pw.fill('\u0000')
            }
            withContext(io) { if (ok) guard.succeeded() else guard.attemptFailed() }
            // A right password puts the chats page's reminder off until the next check is due.
            if (ok) accounts.backupCheckPassed()
            // The typed password is only cleared once it has checked out.
            state.update { it.copy(password = if (ok) "" else it.password, checking = false, result = ok) }
        }
    }

    companion object {
        // Lets an abandoned attempt still be recorded after the caller was cancelled.
        private val NonCancellableIo: CoroutineContext = NonCancellable + Dispatchers.IO
    }
}
