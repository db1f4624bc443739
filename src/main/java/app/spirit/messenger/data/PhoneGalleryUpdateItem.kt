/*
 * Finds one own entry, builds a new GalleryEntry from it with the edited fields, and serializes
 * that entry as JSON together with the item's cover, position and added time. It then writes the
 * row back into gallery_own with the stored thumbnail blob unchanged.
 */
package app.spirit.messenger.data

import android.content.ContentValues

import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryKind
import app.spirit.identity.GalleryText
import app.spirit.identity.Json
import app.spirit.identity.ProtectedMediaPolicy

import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Edits caption, download permission and protection of an own gallery item. A blank caption
 * removes it; protection applies only to non-public photos and drops their thumbnail.
 */
internal suspend fun PhoneGallery.updateItem(
    caption: String,
    policy: ProtectedMediaPolicy?,
    allowDownload: Boolean,
    id: String,
) {
    // An id with no matching own entry returns silently, so nothing is written and no share change
    // is reported.
    val existing = ownEntries().firstOrNull { it.first.entry.id == id } ?: return
    val (item, thumbBlob) = existing
    val entry = item.entry
    val visible = entry.public
    val trimmed = caption.takeIf { it.isNotBlank() }?.let {
        GalleryText.clean(it, 200, true)
            ?: throw GalleryProblem("That caption can't be used.")
    }
    // Any other case discards the policy. For example, a public photo given a policy ends up with
    // null.
    val appliedPolicy = if (policy != null && !visible && entry.kind == GalleryKind.Photo) {
        policy
    } else {
        null
    }
    // Download permission is forced off when a policy applies: allowDownload true with an applied
    // policy stores false.
    val updated = GalleryEntry(
        entry.id,
        entry.kind,
        visible,
        trimmed,
        allowDownload && appliedPolicy == null,
        entry.durationMs,
        entry.width,
        entry.height,
        entry.media,
        if (appliedPolicy == null) entry.thumb else null,
        entry.token,
        appliedPolicy,
    )
    val wire = mapOf(
        "entry" to updated.wire(),
        "cover" to item.cover,
        "position" to item.position,
        "at" to item.addedAt,
    )
    val json = StringBuilder().also { Json.write(it, wire) }.toString()
    // CONFLICT_REPLACE overwrites the row that conflicts on a unique key, so the entry is replaced
    // in place instead of duplicated.
    store.db.insertWithOnConflict(
        "gallery_own",
        null,
        ContentValues().apply {
            put("id", id)
            put("position", item.position)
            put("data", json)
            put("thumb", thumbBlob)
        },
        SQLiteDatabase.CONFLICT_REPLACE,
    )
    // visible comes from the existing entry and is never changed here.
    changedShare(visible)
}
