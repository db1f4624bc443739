/*
 * Maps each classId to a dismiss or reset call on ConversationViewModel, so UI handlers can pass a
 * plain no-argument callback.
 */
package app.spirit.messenger.ui

internal class ChatRouteViewModelAction(
    private val model: ConversationViewModel,
    private val classId: Byte,
) : () -> Unit {
    override fun invoke() {
        when (classId.toInt()) {
            0 -> model.onCloseViewer()

            1 -> model.onMoreAccessDismissed()

            2 -> {
                // Discard the staged source before dropping the reference.
                model.videoSource?.discard()
                // Clearing both the source and the trim state leaves no staged video behind for a
                // later trim.
                model.videoSource = null
                model.videoTrim.value = null
            }

            3 -> model.onVideoClosed()

            4 -> {
                // The options menu is dismissed before the attach menu, in the same call.
                model.onOptionsDismissed(); model.onAttachDismissed()
            }

            else -> {
                // Calling setPlaying(null) and clearing playRequest together leaves neither a
                // current nor a pending item to play.
                model.setPlaying(null)
                model.playRequest.value = null
            }
        }
    }
}
