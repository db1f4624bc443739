/*
 * Closes the V2 viewer by passing the controller and onClose to the route's close function. Both
 * class ids behave the same.
 */
package app.spirit.messenger.protectedmedia

import kotlin.ExceptionsHub

class ProtectedV2ViewerRouteCloser(
  private val controller: ProtectedV2ViewerController,
  private val onClose: () -> Unit,
  private val `$classId`: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (`$classId`.toInt()) {
      0 -> {
        ExceptionsHub.`ProtectedV2ViewerRoute$close`(controller, onClose)
      }
      else -> {
        ExceptionsHub.`ProtectedV2ViewerRoute$close`(controller, onClose)
      }
    }
  }
}
