/*
 * Records that a protected attachment was viewed, keeping the larger view count and opening a
 * session.
 */
package app.spirit.messenger.data

internal fun Messenger.countLegacyProtectedView(contactId: String, messageId: String, viewsUsed: Int) {
    val current = legacyViewable(contactId, messageId).first
    store.saveProtectedMedia(
        current.copy(
            viewsUsed = maxOf(viewsUsed, current.viewsUsed),
            visibleMs = if (current.sessionOpen) current.visibleMs else 0L,
            sessionOpen = true,
            updatedAt = clock(),
        )
    )
}

internal fun PhoneGallery.countProtectedView(contactId: String, messageId: String, viewsUsed: Int) {
    // Overwrites with the given count. Unlike the Messenger version, it does not take the maximum.
    settings.saveSetting("gallery_views:$contactId:$messageId", viewsUsed.toString())
}
