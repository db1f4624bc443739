/*
 * The V2 protected viewer's open callback (id 11): once the media is opened, the messenger's
 * listeners are told, so the chat shows the view as used.
 */
package app.spirit.messenger.data

class `Messenger$createInvite$2`(
    @JvmField val messenger: Messenger?,
    completion: kotlin.coroutines.Continuation<Any?>?,
    @JvmField val classId: Byte,
) : MessengerCallback {
    override fun opened(content: AttachmentContent) {
        messenger?.changed()
    }
}
