/*
 * Backs two suspend lambdas for one contact, chosen by classId. Branch 0 rebuilds the contact's
 * gallery from stored rows. It parses the stored profile JSON, resolves the cover thumbnail and
 * maps each entry to a view. The other branch only reads what prepared holds for the contact id.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.storage.GalleryRow
import app.spirit.identity.GalleryEntry
import app.spirit.identity.GalleryShare
import app.spirit.identity.Json
import app.spirit.identity.asObject

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

internal class PhoneGalleryContactGallery2(
    val `this$0`: PhoneGallery,
    val `$contactId`: String,
    completion: Continuation<Any?>?,
    val classId: Byte,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {
    /**
     * Each call builds a fresh instance bound to the given continuation and runs it at once. Any
     * nonzero classId maps to 1.
     */
    override operator fun invoke(p1: Any?): Any? = when (classId.toInt()) {
        0 -> PhoneGalleryContactGallery2(`this$0`, `$contactId`, p1 as Continuation<Any?>, 0.toByte()).invokeSuspend(Result.success(Unit))
        else -> PhoneGalleryContactGallery2(`this$0`, `$contactId`, p1 as Continuation<Any?>, 1.toByte()).invokeSuspend(Result.success(Unit))
    }

    public override
    fun invokeSuspend(`$result`: Result<Any?>): Any? = when (classId.toInt()) {
        0 -> {
            val profileRow = this.`this$0`.store.galleryProfileOf(this.`$contactId`)
            // A contact without a stored profile yields null, not an empty gallery.
            if (profileRow == null) {
                null
            } else {
                // Any error thrown while parsing, or when trailing text is rejected, becomes a
                // null share and so a null result.
                val share = runCatching {
                    // Trailing characters after the JSON value are rejected
                    GalleryShare.parse(asObject(Json.parse(profileRow.data)))
                }.getOrNull()
                if (share == null) {
                    null
                } else {
                    val cover = share.cover
                    val view = if (cover == null) {
                        null
                    } else {
                        // The cover thumbnail comes from the first gallery row whose id matches
                        // the cover. If no row matches, the view gets a null thumb.
                        val match = this.`this$0`.store.galleryOf(this.`$contactId`).firstOrNull {
                            it as GalleryRow
                            it.id == cover.id
                        }
                        val galleryRow = match as GalleryRow?
                        PhoneGallery.view(cover, galleryRow?.thumb)
                    }
                    // Entries arrive as pairs of an entry and its optional bytes, and keep their
                    // order in the views.
                    val entries = this.`this$0`.contactEntries(this.`$contactId`)
                    val views = entries.mapTo(ArrayList()) {
                        val pair = it as Pair<*, *>
                        PhoneGallery.view(pair.first as GalleryEntry, pair.second as ByteArray?)
                    }
                    val r = ContactGallery(share.displayName, share.bio, view, share.shop, views)
                    r
                }
            }
        }
        else -> this.`this$0`.prepared.get(this.`$contactId`)
    }
}
