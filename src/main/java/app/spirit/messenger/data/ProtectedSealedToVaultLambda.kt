/*
 * Runs one of six suspend bodies for a contact's protected gallery item, chosen by classId: a
 * key-version check, burning the item and returning its viewer count, collecting the bytes needed
 * to open it, clearing its stored v2 record, and checking whether a photo may still be viewed.
 * invoke builds a fresh instance bound to the caller's continuation and runs its body at once.
 * Bodies 2 and 4 share one pattern: the first failed precondition ends the body with a user-facing
 * message (a UserFacingException).
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.data

import app.relay.storage.GalleryViewRecord
import app.spirit.identity.GalleryKind

import kotlin.Triple
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function1

/**
 * Suspend bodies for protected gallery items; [classId] selects which one runs.
 */
internal class ProtectedSealedToVaultLambda(
    val gallery: PhoneGallery,
    val contactId: String,
    val id: String,
    completion: Continuation<Any?>?,
    val classId: Byte,
) : SuspendLambda(1, completion), Function1<Any?, Any?> {

    /**
     * The argument is the continuation to resume with. Any id above 4 runs body 5. Bodies 3 and 5
     * hand back Unit whatever their body returns.
     */
    override fun invoke(p1: Any?): Any? {
        val cont = p1 as Continuation<Any?>
        return when (classId.toInt()) {
            0 -> ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (0).toByte()).invokeSuspend(Result.success(Unit))
            1 -> ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (1).toByte()).invokeSuspend(Result.success(Unit))
            2 -> ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (2).toByte()).invokeSuspend(Result.success(Unit))
            3 -> { ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (3).toByte()).invokeSuspend(Result.success(Unit)); Unit }
            4 -> ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (4).toByte()).invokeSuspend(Result.success(Unit))
            else -> { ProtectedSealedToVaultLambda(gallery, contactId, id, cont, (5).toByte()).invokeSuspend(Result.success(Unit)); Unit }
        }
    }

    /** Shows [message] to the person: the viewer ends with it. */
    private fun reportError(message: String): Nothing = throw UserFacingException(message)

    public override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        return when (classId.toInt()) {
            // Any exception from the row lookup becomes false instead of propagating. The result
            // is true only when keyVersion is 2 or more.
            0 -> runCatching {
                val resolved = gallery.protectedRow(contactId, id).second.keyVersion >= 2
                resolved
            }.getOrDefault(false)
            1 -> {
                // The removed prepared bytes are zero-filled as they leave the map, so the array
                // no longer holds them. The viewer count is read before burn runs and defaults to
                // 1 when no entry matches.
                gallery.prepared.remove(contactId)?.fill(0)
                val itemJson = gallery.contactEntries(id)
                    .firstOrNull { it.first.id == contactId }?.first
                val viewers = itemJson?.policy?.viewers ?: 1
                gallery.burn(id, contactId)
                viewers
            }
            // Three checks run in order: the stored v2 record must be open, the row must unseal on
            // this phone, and prepared bytes must be cached under id. If all pass, the result is a
            // Triple of media, sealed bytes and prepared bytes.
            2 -> {
                val (publicItem, row) = gallery.protectedRow(contactId, id)
                val key32 = gallery.settings.setting(PhoneGallery.v2Key(contactId, id))
                    .let(OrderRules::decodeV2Record)
                if (!key32.open) { reportError("This protected item is no longer available."); null }
                else {
                    val raw = gallery.vaultSealed(row)
                    if (raw == null) {
                        reportError(
                            "This protected item can't be opened on this phone now. " +
                                "It opens again after its owner next updates their gallery.",
                        )
                        null
                    }
                    else {
                        val blob = gallery.prepared[id]
                        if (blob == null) {
                            reportError("This protected item is no longer available.")
                            null
                        } else Triple(publicItem.media!!, raw, blob)
                    }
                }
            }
            // Saving null under the item's v2 key clears its stored record; body 5 does the same.
            3 -> { gallery.settings.saveSetting(PhoneGallery.v2Key(contactId, id), null); Unit }
            4 -> {
                val (publicItem, row) = gallery.protectedRow(contactId, id)
                // Only photos pass; any other kind reports an error and yields null.
                if (publicItem.kind != GalleryKind.Photo) {
                    reportError("This protected item can't be opened here.")
                    null
                }
                else {
                    val key32 = OrderRules.decodeV2Record(gallery.settings.setting(PhoneGallery.v2Key(contactId, id)))
                    val remote = gallery.store.galleryView(contactId, id)
                    // The locally stored view count is 0 when absent or not a number.
                    val floor = gallery.settings.setting("gallery_views:$contactId:$id")
                        ?.toIntOrNull() ?: 0
                    // Takes the larger of the remote and local counts, so a local 3 beats a remote
                    // 1 and the limit check sees 3.
                    val views = kotlin.math.max(gallery.store.galleryView(contactId, id).viewsUsed, floor)
                    // An open v2 record bypasses the view limit.
                    if (key32.open || publicItem.policy!!.viewAllowed(views)) {
                        // Rows below keyVersion 2 pass with ready false. Newer rows must unseal,
                        // or the call fails. On success the result is a Quad of item, readiness,
                        // view record and v2 record.
                        val ready = if (row.keyVersion >= 2) gallery.vaultSealed(row) != null else false
                        if (!ready && row.keyVersion >= 2) {
                            reportError(
                                "This protected item can't be opened on this phone now. " +
                                    "It opens again after its owner next updates their gallery.",
                            )
                            null
                        }
                        else PhoneGalleryQuad(publicItem, ready, GalleryViewRecord(remote.strikes, views), key32)
                    } else { reportError("This protected item is no longer available."); null }
                }
            }
            else -> { gallery.settings.saveSetting(PhoneGallery.v2Key(contactId, id), null); Unit }
        }
    }
}
