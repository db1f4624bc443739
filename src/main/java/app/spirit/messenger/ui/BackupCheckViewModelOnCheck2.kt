/*
 * The backup password check started from the check screen's confirm: runs the view model's check
 * of the typed password snapshot it was built with.
 */
package app.spirit.messenger.ui

import app.spirit.ui.screens.onboarding.BackupCheckUiState
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

internal class BackupCheckViewModelOnCheck2(
    private val model: BackupCheckViewModel,
    private val snapshot: BackupCheckUiState,
    private val completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = model.onCheck(snapshot)
}
