/*
 * Takes a boolean, picks one of three coordinator actions by classId and launches it on the
 * coordinator's scope, so invoke returns at once without waiting for it.
 */
package app.spirit.messenger.calls

import kotlinx.coroutines.launch

class CallRouteLambda0(
    private val coordinator: CallCoordinator,
    private val classId: Byte
): (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        when (this.classId.toInt()) {
            0 -> {
                val route = if (enabled) AudioRoute.Speaker else AudioRoute.Phone
                this.coordinator.scope.launch { coordinator.setRoute(route) }
            }
            // Any other classId ignores enabled and launches the accept.
            1 -> this.coordinator.scope.launch { coordinator.muteCall(enabled) }
            else -> this.coordinator.scope.launch { coordinator.run(CallInput.Accept(coordinator.clock())) }
        }
    }
}
