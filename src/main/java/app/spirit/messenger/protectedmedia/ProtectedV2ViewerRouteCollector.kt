/*
 * Reacts to flow emissions for a ProtectedV2ViewerController. With class id 0, any emitted value
 * may launch the session check (openV2Session) on the controller's scope. With any other id, a true value
 * reports an incoming-call interruption.
 */
package app.spirit.messenger.protectedmedia

import app.spirit.messenger.openV2Session

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

internal class ProtectedV2ViewerRouteCollector(
  private val controller: ProtectedV2ViewerController,
  private val `$classId`: Byte,
) : FlowCollector<Any?> {
  override suspend fun emit(value: Any?) {
    when (`$classId`.toInt()) {
      0 -> {
        val v2Controller = controller
        val gate = v2Controller.gate
        // Nothing is launched when the controller has ended, has no gate, or its gate has reached
        // a terminal state.
        if (gate != null && !v2Controller.ended && !gate.state.terminal) {
          v2Controller.scope.launch(block = openV2Session(v2Controller, gate))
        }
      }
      else -> {
        // Values must be Boolean, and false is ignored.
        if ((`value` as Boolean)) {
          controller.onInterrupted(cause = Interruption.IncomingCall)
        }
      }
    }
  }
}
