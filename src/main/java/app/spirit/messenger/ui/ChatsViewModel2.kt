/*
 * The delivery diagnostics' retry: reads the diagnostics and background counts again into the
 * screen state. Launched on the view model's scope.
 */
package app.spirit.messenger.ui

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ChatsViewModel2(
    private val model: DeliveryDiagnosticsViewModel,
    private val completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = model.refresh()
}
