/*
 * Each arity dismisses the attach menu and runs the extra callback, then opens a picker through
 * the launcher. Arity 0 asks for images only, arity 1 for any document, arity 3 for images and
 * videos, and other values for videos only.
 */
package app.spirit.messenger.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts

class ChatRouteLambda33(val value0: ConversationViewModel, val value1: () -> Unit, val value2: ManagedActivityResultLauncher<Any, *>, val arity: Byte) :
    () -> Any? {
    /**
     * The order stays the same in every branch: first the view model dismissal, then value1, and
     * last the picker launch.
     */
    override fun invoke(): Any? =
        when (arity.toInt()) {
            0 -> {
                value0.onAttachDismissed()
                value1()
                value2.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                Unit
            }
            1 -> {
                value0.onAttachDismissed()
                value1()
                value2.launch(arrayOf("*/*"))
                Unit
            }
            3 -> {
                value0.onAttachDismissed()
                value1()
                value2.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageAndVideo))
                Unit
            }
            else -> {
                value0.onAttachDismissed()
                value1()
                value2.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
                Unit
            }
        }
}
