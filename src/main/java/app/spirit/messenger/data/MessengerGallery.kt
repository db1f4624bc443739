/*
 * Attachment preparation that ChatRouteAttachmentLoader reaches through OrderRules: a listing item
 * is a photo prepared like a chat photo, a gallery video is cut to 30 seconds from its start.
 */
package app.spirit.messenger.data

import android.content.Context
import android.net.Uri
import app.spirit.messenger.ui.PreparedVideo
import java.io.File

/** A listing item's photo from [uri], decoded, turned upright and fitted like a chat photo. */
fun OrderRules.forListing(context: Context, uri: Uri): AttachmentDraft? = PhotoPrep.fromUri(context, uri)

/** A gallery video from [uri]: up to 30 seconds from [startMs], copied into [out]. */
fun OrderRules.forGallery(context: Context, uri: Uri, startMs: Long, out: File): PreparedVideo {
    out.mkdirs()
    return VideoPrep.prepareForChat(context, uri, startMs, out)
}
