/*
 * Produces one attachment result from a content URI each time it is invoked, so it works as a
 * no-argument supplier. ChatRouteUriHandler passes these to sendAttachment. The file branch reads
 * the name and size through the content resolver, normalizes the MIME type and name, enforces the
 * 25 MB cap, and builds a draft whose preview either reopens the URI or replays buffered bytes.
 * The other branches return whatever VideoPrep, PhotoPrep or OrderRules produce.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import app.spirit.messenger.data.AttachmentDraft
import app.spirit.messenger.data.AttachmentType
import app.spirit.messenger.data.FilePrep
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.data.forGallery
import app.spirit.messenger.data.forListing
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.UserFacingException
import app.spirit.messenger.data.VideoPrep
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.util.Locale

/**
 * Loads one picked attachment, by `classId`: 0 tells whether a picked video
 * runs longer than 30 seconds, 1 builds a file draft of up to 25 MB, 2 a
 * photo, 3 a listing item and the rest a gallery video.
 */
internal class ChatRouteAttachmentLoader(
    private val context: Context,
    private val uri: Uri,
    private val classId: Byte,
) : () -> Any? {
    override fun invoke(): Any? {
        when (classId.toInt()) {
            0 -> {
                val mime = context.contentResolver.getType(uri)
                // An unknown type, a non-video type or an unreadable duration all give false. A
                // 45,000 ms clip gives true, and one of exactly 30,000 ms gives false.
                val isOverlongVideo = mime != null && mime.startsWith("video/") &&
                    (VideoPrep.durationMs(context, uri) ?: 0L) > 30_000L

                return isOverlongVideo
            }

            1 -> return run {
                // The limit is 25 × 1024 × 1024 bytes, the 25 MB named in the error text.
                val maxBytes = 26_214_400L
                val mimePattern = FilePrep.MIME

                val resolver = context.contentResolver
                // A cursor with no row, or no cursor at all, yields a null name and size -1. A
                // null SIZE column also maps to -1, which later picks the read-everything path.
                val (name, sizeReported) = resolver.query(
                    uri,
                    arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (!cursor.moveToFirst()) return@use null to -1L
                    cursor.getString(0) to if (cursor.isNull(1)) -1L else cursor.getLong(1)
                } ?: (null to -1L)
                val mime = (resolver.getType(uri)?.lowercase(Locale.ROOT)
                    ?.takeIf { mimePattern.matches(it) }
                    ?: "application/octet-stream") // only a well-formed reported type is kept

                // Keeps only the last segment after either separator, drops characters below 0x20,
                // trims, and caps the length at 120 characters. For example, a/b\report.pdf
                // becomes report.pdf, and a blank result becomes null.
                val cleanName = name?.substringAfterLast('/')?.substringAfterLast('\\')
                    ?.filter { it.code >= 0x20 }?.trim()?.take(120)
                    ?.takeIf(String::isNotBlank)

                // Only a reported size is checked here. The return inside run exits invoke itself,
                // so the caller gets null instead of a draft.
                if (sizeReported >= 0 && sizeReported > maxBytes) {
                    reportError("Attachments can be up to 25 MB.", null)
                    return null
                }

                val size: Long
                val preview: () -> InputStream?

                if (sizeReported >= 0) {
                    size = sizeReported
                    // With a known size nothing is read yet, and each preview call opens a fresh
                    // stream from the resolver.
                    preview = { resolver.openInputStream(uri) }
                } else {
                    // Size unknown: read it all, stopping once past the limit.
                    val output = resolver.openInputStream(uri)?.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(64 * 1024)
                            var read: Int
                            // Reads in 64 KiB chunks and checks after each write, so at most one
                            // chunk past the limit is buffered. The UserFacingException then
                            // leaves invoke and reaches the caller.
                            while (input.read(buffer).also { read = it } >= 0) {
                                output.write(buffer, 0, read)
                                if (output.size().toLong() > maxBytes) {
                                    throw UserFacingException("Attachments can be up to 25 MB.", null)
                                }
                            }
                        }.toByteArray()
                    }
                    // A null stream from the resolver shows up here as a null output.
                    if (output == null) {
                        reportError("Couldn't open that file.", null)
                        return null
                    }
                    size = output.size.toLong()
                    // The bytes are already in memory, so every preview call replays the same
                    // array from its start.
                    preview = { output.inputStream() }
                }

                AttachmentDraft(
                    AttachmentType.File,
                    mime,
                    // Untrusted display metadata only, bounded and non-empty.
                    cleanName,
                    size, 0, 0, 0L, null,
                    preview,
                )
            }

            // Branch 2, branch 3 and the final branch add no size or type checks of their own.
            2 -> return run {
                PhotoPrep.fromUri(context, uri)
            }

            3 -> return run {
                OrderRules.forListing(context, uri)
            }

            else -> {
                return run {
                    OrderRules.forGallery(
                        context,
                        uri,
                        0L,
                        File(context.noBackupFilesDir, "listing-work"),
                    )
                }
            }
        }
    }
}

/** The message reaches the screen through the caller's UserFacingException handling. */
private fun reportError(message: String, cause: Throwable?): Nothing = throw UserFacingException(message, cause)
