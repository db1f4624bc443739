/*
 * Closes the ProtectedViewerController and then calls onClose, in that order for either class id,
 * so the caller is told only after the controller is closed.
 */
package app.spirit.messenger.protectedmedia

private class ProtectedViewerRouteCloser(
  private val controller: ProtectedViewerController,
  private val onClose: () -> Unit,
  private val `$classId`: Byte,
) : Function0<Unit> {
  override fun invoke() {
    when (`$classId`.toInt()) {
      0 -> {
        controller.close()
        onClose()
      }
      else -> {
        controller.close()
        onClose()
      }
    }
  }
}
