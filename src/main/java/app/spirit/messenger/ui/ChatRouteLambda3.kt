/*
 * Handles a Uri picked for a conversation; arity chooses what happens with it. Arity 0 closes the
 * attach menu, shows a preparing status and starts background work on the view model's scope. Any
 * other arity hands the Uri straight to onVideoChosen. A null Uri is ignored in both cases.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.VideoPrep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

@Suppress("UNCHECKED_CAST")
class ChatRouteLambda3(val value0: ConversationViewModel, val value1: Context, val value2: File, val arity: Byte) :
    (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        val unit = Unit
        val file = value2
        val context = value1
        val vm = value0
        when (arity.toInt()) {
            0 -> {
                val uri = p1 as Uri?
                if (uri != null) {
                    // The state update runs before the launch, so the menu closes and the status
                    // shows before the background work starts.
                    vm.state.update { s -> s.copy(attachMenuOpen = false, working = "Preparing…") }
                    vm.scope.launch {
                        // A video over 30 seconds goes to the trimmer; a shorter one or a photo is
                        // sent as picked.
                        val overlong = withContext(Dispatchers.IO) { ChatRouteAttachmentLoader(context, uri, 0)() as Boolean }
                        vm.state.update { s -> s.copy(working = null) }
                        if (overlong) vm.onVideoChosen(ChatRouteVideoPrep(context, uri, file, null))
                        else vm.sendAttachment { pickedDraft(context, uri, file) }
                    }
                }
                return unit
            }
            else -> {
                val uri = p1 as Uri?
                if (uri != null) {
                    vm.onVideoChosen(ChatRouteVideoPrep(context, uri, file, null))
                }
                return unit
            }
        }
    }
}

/** A picked video (its first 30 seconds) or photo as the chat sends it. */
private fun pickedDraft(context: Context, uri: Uri, workDir: File): AttachmentDraft =
    if (context.contentResolver.getType(uri)?.startsWith("video/") == true) VideoPrep.prepareForChat(context, uri, 0L, workDir).draft
    else PhotoPrep.fromUri(context, uri) ?: throw app.spirit.messenger.data.UserFacingException("That photo can't be read.", null)
