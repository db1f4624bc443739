/*
 * Takes no argument and, by classId, either returns the coordinator's id or launches reset,
 * hangup or decline on the coordinator's scope.
 */
package app.spirit.messenger.calls

import kotlinx.coroutines.launch

class CallRouteLambda1(
    private val coordinator: CallCoordinator,
    private val classId: Byte
): () -> Any? {
    override fun invoke(): Any? {
       when (this.classId.toInt()) {
           0 -> { this.coordinator.scope.launch { coordinator.reset() } }
           1 -> { return this.coordinator.id() }
           2 -> { this.coordinator.scope.launch { coordinator.hangupCall() } }
           3 -> { this.coordinator.scope.launch { coordinator.reset() } }
           else -> { this.coordinator.scope.launch { coordinator.declineCall() } }
        }

        // Every branch that launches work returns Unit at once, without waiting for that work.
        return Unit
    }
}
