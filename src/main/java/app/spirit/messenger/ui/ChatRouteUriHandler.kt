/*
 * Serves as the callback for a URI chosen in a system picker, where a null URI sends nothing.
 * Branch 0 writes the bytes from model.saveRequest to the chosen URI and then clears the save
 * state. The other branches wrap the URI in a ChatRouteAttachmentLoader and hand that supplier to
 * sendAttachment.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.AttachmentDraft
import android.content.Context
import android.net.Uri

/**
 * Handles a URI picked by the system: 0 saves the pending content to it,
 * 1 sends it as a photo, the rest send it as a file.
 */
internal class ChatRouteUriHandler(
    private val model: ConversationViewModel,
    private val context: Context,
    private val classId: Byte
) : (Uri?) -> Unit {
    override fun invoke(p1: Uri?) {
        when (classId.toInt()) {
            0 -> {
                val pending = model.saveRequest
                val problem = model.error
                val content = pending.value
                // ok is true only when the URI and the content both exist, the resolver returns a
                // stream, and the write completes. A null stream or any thrown exception gives
                // false.
                val ok = p1 != null && content != null && runCatching {
                    context.contentResolver.openOutputStream(p1)
                        ?.use { it.write(content.bytes) } != null
                }.getOrDefault(false)

                // A null URI clears the request without showing an error.
                if (p1 != null && content != null && !ok) {
                    problem.value = "Couldn't save it."
                }
                // The request is cleared in every outcome: success, failure or no URI.
                pending.value = null

                val state = model.state.value
                // The pending copy is kept while the viewer is still open.
                val viewerOpen = state.viewer != null
                if (!viewerOpen) {
                    // Saved or cancelled: wipe the pending copy either way.
                    model.pendingSave?.wipe()
                    model.pendingSave = null
                }
                // Clearing the error last removes any message left over from an earlier failed
                // save.
                if (ok) problem.value = null
            }

            // Loader id 2 builds a photo, while the else branch uses id 1, the file draft capped
            // at 25 MB.
            1 -> if (p1 != null) model.sendAttachment { ChatRouteAttachmentLoader(context, p1, 2)() as AttachmentDraft }
            else -> if (p1 != null) model.sendAttachment { ChatRouteAttachmentLoader(context, p1, 1)() as AttachmentDraft }
        }
    }
}
