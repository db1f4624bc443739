/*
 * Saves how long a protected attachment has been visible during an open session.
 */
package app.spirit.messenger.data

import app.spirit.identity.ProtectedMediaPolicy

internal fun Messenger.saveProtectedVisible(messageId: String, visibleMs: Long, contactId: String) {
    val record = store.protectedMedia(messageId)
        ?.takeIf { it.contactId == contactId && !it.outgoing && it.sessionOpen }
    // Only records with keyVersion 1 whose decoded policy is also version 1 are updated. Outgoing,
    // closed or other-contact records are ignored.
    if (record != null && record.keyVersion == 1) {
        // An unreadable policy counts as not version 1.
        val version = runCatching { ProtectedMediaPolicy.decode(record.policy).version }.getOrNull()
        if (version != null && version == 1) {
            store.saveProtectedMedia(
                record.copy(
                    visibleMs = maxOf(visibleMs, record.visibleMs),
                    updatedAt = clock(),
                )
            )
        }
    }
}

internal fun PhoneGallery.saveProtectedVisible(messageId: String, contactId: String, visibleMs: Long) {
    // Keyed by contact and message, with the raw value overwriting any earlier one.
    settings.saveSetting("gallery_visible:$contactId:$messageId", visibleMs.toString())
}
