/*
 * Forwards the viewer's count of used views for one protected message, together with the epoch and
 * timestamp, to the controller's source.
 */
package app.spirit.messenger.data

import app.spirit.messenger.protectedmedia.ProtectedV2Effect.CountView
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController

/** Reports the view progress of the protected media being opened to its source. */
internal suspend fun ProtectedV2ViewerController.reportViewProgress(newEpoch: Int, now: Long, view: CountView) {
    source.protectedV2Progress(contactId, messageId, newEpoch, now, view.viewsUsed)
}
