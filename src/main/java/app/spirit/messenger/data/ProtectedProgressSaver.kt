/*
 * Saves protected-media viewing progress (strikes, visible time, index) for the controller's
 * contact and message through its source.
 */
package app.spirit.messenger.data

import app.spirit.messenger.protectedmedia.ProtectedV2Effect
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController

suspend fun ProtectedV2ViewerController.saveProgress(progress: ProtectedV2Effect.SaveProgress, index: Int) {
    source.protectedV2Progress(contactId, messageId, progress.strikes, progress.visibleMs, index)
}
