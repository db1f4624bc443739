/*
 * Merges a protected view's progress into storage so that counters only ever grow. The Messenger
 * version reads the current record, keeps the larger strike and view counts, continues or starts
 * the visible-time session, and reports whether views grew. The PhoneGallery version writes
 * counters to the gallery_protected table in a transaction, then stores the shown time in a
 * separate setting.
 */
package app.spirit.messenger.data

import android.content.ContentValues

/** Merges a view's progress into the stored record; true when the view count grew. */
internal fun Messenger.protectedV2ProgressCounted(
    contactId: String,
    messageId: String,
    strikes: Int,
    viewsUsed: Int,
    visibleMs: Long,
): Boolean {
    val current = viewable(contactId, messageId).first
    val maxStrikes = maxOf(strikes, current.strikes)
    val storedViews = current.viewsUsed
    store.saveProtectedMedia(
        current.copy(
            viewsUsed = maxOf(viewsUsed, storedViews),
            visibleMs = if (current.sessionOpen) maxOf(visibleMs, current.visibleMs)
                else visibleMs.coerceAtLeast(0L),
            sessionOpen = true,
            updatedAt = clock(),
            strikes = maxStrikes,
        )
    )
    // The result is compared against the count read before the save, e.g. stored 2 and incoming 3
    // give true, and incoming 2 gives false. The record is saved either way.
    return viewsUsed > storedViews
}

internal fun PhoneGallery.protectedV2ProgressCounted(
    contactId: String,
    messageId: String,
    strikes: Int,
    viewsUsed: Int,
    visibleMs: Long,
) {
    val settings = settings
    protectedRow(contactId, messageId).first
    val now = clock()
    val db = store.db
    db.beginTransaction()
    try {
        // Counters only ever grow, so a stale write never lowers them.
        val record = store.galleryView(contactId, messageId)
        val values = ContentValues()
        values.put("contact_id", contactId)
        values.put("id", messageId)
        values.put("strikes", maxOf(record.strikes, strikes))
        values.put("views_used", maxOf(record.viewsUsed, viewsUsed))
        values.put("updated_at", now)
        // 5: replace the row on conflict
        db.insertWithOnConflict("gallery_protected", null, values, 5)
        db.setTransactionSuccessful()
    } finally {
        db.endTransaction()
    }
    val record = OrderRules.decodeV2Record(settings.setting(PhoneGallery.v2Key(contactId, messageId)))
    // Same session rule as the Messenger version: when the record is open, the larger time is
    // kept. Otherwise the incoming time is used, floored at 0.
    val shownMs = if (record.open) maxOf(visibleMs, record.visibleMs) else visibleMs.coerceAtLeast(0L)
    // Written as the shown milliseconds followed by ":1", marking the session as open.
    settings.saveSetting(PhoneGallery.v2Key(contactId, messageId), "$shownMs:1")
}
