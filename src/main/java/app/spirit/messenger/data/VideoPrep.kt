/*
 * Videos for chats: their length, a frame as a JPEG, and the clip a chat sends. prepareForChat
 * copies at most 30 seconds from startMs into an MP4 without re-encoding (video and the first
 * sound track, from the sync frame at or before the start), and builds the attachment draft with
 * the clip's size, dimensions, length and a thumbnail of its first frame.
 */
package app.spirit.messenger.data

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.net.Uri
import app.spirit.messenger.data.PhotoPrep.jpeg
import app.spirit.messenger.ui.PreparedVideo
import java.io.File
import java.nio.ByteBuffer

object VideoPrep {
    /** The longest clip a chat sends. */
    const val MAX_MS = 30_000L

    private inline fun <T> retrieve(context: Context, uri: Uri, block: (MediaMetadataRetriever) -> T): T? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            block(retriever)
        } catch (e: RuntimeException) {
            null
        } finally {
            retriever.release()
        }
    }

    /** The video's length in milliseconds, or null when it can't be read. */
    @JvmStatic
    fun durationMs(context: Context, uri: Uri): Long? =
        retrieve(context, uri) { it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() }

    /** The frame nearest [timeUs] as a JPEG, or null when there is none. */
    @JvmStatic
    fun frameAt(context: Context, uri: Uri, timeUs: Long): ByteArray? =
        retrieve(context, uri) { r -> r.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)?.let { it.jpeg(85).also { _ -> it.recycle() } } }

    /** Copies up to 30 seconds from [startMs] into [out] (a file, or a directory to put clip.mp4 in). */
    @JvmStatic
    fun prepareForChat(context: Context, uri: Uri, startMs: Long, out: File): PreparedVideo {
        val file = if (out.isDirectory) File(out, "clip.mp4") else out
        val extractor = MediaExtractor()
        var width = 0
        var height = 0
        var hasSound = false
        var lastUs = 0L
        var firstUs = -1L
        var openMuxer: MediaMuxer? = null
        try {
            extractor.setDataSource(context, uri, null)
            val muxer = MediaMuxer(file.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            openMuxer = muxer
            val tracks = HashMap<Int, Int>()
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("video/") && width == 0) {
                    width = format.getInteger(MediaFormat.KEY_WIDTH)
                    height = format.getInteger(MediaFormat.KEY_HEIGHT)
                } else if (!(mime.startsWith("audio/") && !hasSound)) continue
                if (mime.startsWith("audio/")) hasSound = true
                extractor.selectTrack(i)
                tracks[i] = muxer.addTrack(format)
            }
            if (width == 0) throw UserFacingException("That video can't be sent.", null)
            muxer.start()
            extractor.seekTo(startMs * 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            val buffer = ByteBuffer.allocate(4 * 1024 * 1024)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                if (size < 0) break
                val time = extractor.sampleTime
                if (firstUs < 0) firstUs = time
                if (time - firstUs > MAX_MS * 1000) break
                info.set(0, size, time - firstUs, extractor.sampleFlags)
                muxer.writeSampleData(tracks.getValue(extractor.sampleTrackIndex), buffer, info)
                lastUs = maxOf(lastUs, time - firstUs)
                extractor.advance()
            }
            muxer.stop()
        } finally {
            openMuxer?.release()
            extractor.release()
        }
        val thumb = retrieve(context, Uri.fromFile(file)) { r ->
            r.getFrameAtTime(0)?.let { PhotoPrep.thumbnail(it).also { _ -> it.recycle() } }
        }
        val draft = AttachmentDraft(
            AttachmentType.Video, "video/mp4", null, file.length(), width, height, lastUs / 1000, thumb, { file.readBytes() },
        )
        return PreparedVideo(draft, hasSound)
    }
}
