/*
 * What openProtectedV2 tells its caller: the opened content, before it is returned.
 */
package app.spirit.messenger.data

fun interface MessengerCallback {
    fun opened(content: AttachmentContent)
}
