/*
 * Adapts an engine's SDP build callback into a coroutine launched on the coordinator's scope. It
 * routes the result to applyOffer or applyRestart according to classId.
 */
package app.spirit.messenger.calls

import app.spirit.calls.AudioCallEngine
import kotlinx.coroutines.launch

internal class CallCoordinatorDoneLambda(
    private val coordinator: CallCoordinator,
    private val engine: AudioCallEngine,
    private val call: String?,
    /** 0 = offer build, 1 = restart build; selects which continuation runs. */
    private val classId: Byte,
) : (Result<String>) -> Unit {
    override fun invoke(r: Result<String>) {
        // Any classId other than 0 takes the restart path; the captured engine and call let the
        // apply step drop stale results.
        if (classId.toInt() == 0) coordinator.scope.launch { coordinator.applyOffer(engine, call, r) }
        else coordinator.scope.launch { coordinator.applyRestart(engine, call, r) }
    }
}
