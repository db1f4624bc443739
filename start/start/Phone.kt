/*
 * The phone's media devices, as the host gives them under Robolectric (registered as shadows in
 * src/test/resources/robolectric.properties, so the start and the tests run on the same phone):
 * a SurfaceView on the screen gets its surface; a pipe is a FIFO (PhonePipe.java); the MediaRecorder records the microphone (what Robolectric's
 * audio-record source gives, read through AudioRecord) as ADTS frames of plain 16-bit samples (no
 * AAC coding), or an MP4 clip of its video size and length; and the media framework reads any MP4's
 * length, picture size and samples from its boxes, with a plain grey frame of its size at any time.
 */
package start

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaDataSource
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Collections
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource

/** A SurfaceView shown on the screen gets its surface: each callback hears it is created. */
@Implements(SurfaceView::class)
class PhoneSurfaceView : ShadowSurfaceView() {
    private val shown = object : FakeSurfaceHolder() {
        private val made by lazy { Surface(SurfaceTexture(0)) }
        override fun addCallback(callback: SurfaceHolder.Callback) {
            super.addCallback(callback)
            Handler(Looper.getMainLooper()).post { if (callback in callbacks) callback.surfaceCreated(this) }
        }
        override fun getSurface(): Surface = made
    }

    @Implementation override fun getHolder(): SurfaceHolder = shown
}

/** The recorder: the microphone's samples while it runs, streamed as ADTS frames or kept for an MP4 clip written at stop. */
@Implements(MediaRecorder::class)
class PhoneMediaRecorder : ShadowMediaRecorder() {
    private var out: OutputStream? = null
    private val sound = ByteArrayOutputStream()
    private var startedAt = 0L
    @Volatile private var recording = false
    private var mic: Thread? = null

    @Implementation override fun setOutputFile(fd: FileDescriptor) {
        super.setOutputFile(fd)
        out = PhonePipe.fifos[fd]?.let { FileOutputStream(it) } ?: FileOutputStream(fd)
    }

    @Implementation override fun start() {
        super.start()
        startedAt = System.nanoTime()
        recording = true
        mic = Thread(::listen, "microphone").apply { isDaemon = true; start() }
    }

    @Implementation override fun stop() {
        check(recording) { "stop called before any frame" }
        super.stop()
        finish()
        val path = outputPath
        if (outputFormat == MediaRecorder.OutputFormat.MPEG_4 && path != null)
            File(path).writeBytes(Mp4.write((System.nanoTime() - startedAt) / 1_000_000, videoWidth, videoHeight, sound.toByteArray()))
        out?.close()
        out = null
    }

    @Implementation override fun release() {
        finish()
        out?.close()
        out = null
        super.release()
    }

    private fun finish() {
        recording = false
        mic?.join(2_000)
        mic = null
    }

    /** Reads the microphone in real time: 1024 samples a frame. */
    private fun listen() {
        val rate = audioSamplingRate.takeIf { it > 0 } ?: 44_100
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 8192)
        record.startRecording()
        val chunk = ByteArray(2048)
        var heard = 0L
        try {
            while (recording) {
                if (heard + chunk.size > (System.nanoTime() - startedAt) / 1_000_000 * rate / 1000 * 2) { Thread.sleep(10); continue }
                val n = record.read(chunk, 0, chunk.size)
                if (n <= 0) break
                heard += n
                if (outputFormat == MediaRecorder.OutputFormat.AAC_ADTS) out?.run { write(adts(rate, n)); write(chunk, 0, n); flush() }
                else sound.write(chunk, 0, n)
            }
        } finally {
            record.stop()
            record.release()
        }
    }

    /** An ADTS header (MPEG-4, AAC LC, mono, no CRC) for a frame of [size] bytes. */
    private fun adts(rate: Int, size: Int): ByteArray {
        val length = size + 7
        val index = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000).indexOf(rate).coerceAtLeast(0)
        return byteArrayOf(0xFF.toByte(), 0xF1.toByte(), ((1 shl 6) or (index shl 2)).toByte(), ((1 shl 6) or (length shr 11)).toByte(),
            (length shr 3).toByte(), (((length and 7) shl 5) or 0x1F).toByte(), 0xFC.toByte())
    }
}

/** The media framework reads an MP4 it is given by its boxes: length and picture size, and a plain frame of that size at any time. */
@Implements(MediaMetadataRetriever::class)
class PhoneMediaRetriever : ShadowMediaMetadataRetriever() {
    private var video: Mp4? = null

    @Implementation override fun setDataSource(context: Context, uri: Uri) {
        super.setDataSource(context, uri)
        video = Mp4.read(context, uri)
    }

    @Implementation override fun extractMetadata(keyCode: Int): String? = super.extractMetadata(keyCode) ?: when (keyCode) {
        MediaMetadataRetriever.METADATA_KEY_DURATION -> video?.durationMs?.toString()
        MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> video?.width?.toString()
        MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> video?.height?.toString()
        else -> null
    }

    @Implementation override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? = super.getFrameAtTime(timeUs, option)
        ?: video?.let { Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.GRAY) } }
}

/** The media player plays an MP4 it is handed from memory for the length its boxes give (its picture is not drawn). */
@Implements(MediaPlayer::class)
class PhoneMediaPlayer : ShadowMediaPlayer() {
    @Implementation override fun setDataSource(source: MediaDataSource) {
        val bytes = ByteArray(source.size.toInt()).also { source.readAt(0, it, 0, it.size) }
        Mp4.read(bytes)?.let { ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(it.durationMs.toInt(), 0)) }
        super.setDataSource(source)
    }
}

/** The extractor reads an MP4 it is given as one video track of its picture size whose samples are the file's bytes, timed across its length. */
@Implements(MediaExtractor::class)
class PhoneMediaExtractor : ShadowMediaExtractor() {
    private var video: Mp4? = null
    private var sample = 0

    @Implementation override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) {
        val source = DataSource.toDataSource(context, uri, headers)
        video = Mp4.read(context, uri)
        // Once per source and file in each run of the app (Robolectric clears its tracks between
        // tests); a file written again under the same Uri (a camera app's output) replaces its track.
        video?.let { if (read.put(System.identityHashCode(context.applicationContext) to source, it.bytes.contentHashCode()) != it.bytes.contentHashCode()) {
            tracks.remove(source); ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", it.width, it.height), it.bytes) } }
        super.setDataSource(context, uri, headers)
    }

    /** An MP4's file is read in samples of about a tenth of a second, timed from its start to its end. */
    private val sampleSize get() = video?.let { (it.bytes.size / maxOf(2L, it.durationMs / 100).toInt()).coerceAtLeast(1) }

    @Implementation override fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val size = sampleSize ?: return super.readSampleData(buffer, offset)
        return super.readSampleData(buffer.duplicate().apply { position(offset); limit(minOf(capacity(), offset + size)) }.slice(), 0)
    }

    @Implementation override fun advance(): Boolean = super.advance().also { if (it) sample++ }

    @Implementation fun getSampleTime(): Long = video?.let { v ->
        val last = (v.bytes.size + sampleSize!! - 1) / sampleSize!! - 1
        if (last <= 0) 0L else sample * v.durationMs * 1000 / last
    } ?: 0L

    companion object {
        private val read: MutableMap<Pair<Int, DataSource>, Int> = Collections.synchronizedMap(HashMap())
        @Suppress("UNCHECKED_CAST")
        private val tracks = ShadowMediaExtractor::class.java.getDeclaredField("tracksMap").apply { isAccessible = true }.get(null) as MutableMap<DataSource, Any>
    }
}

/** An MP4's length and picture size (its mvhd and first picture track's tkhd boxes). */
class Mp4(val durationMs: Long, val width: Int, val height: Int, val bytes: ByteArray) {
    companion object {
        fun read(context: Context, uri: Uri): Mp4? = runCatching {
            val bytes = if (uri.scheme == "file") File(uri.path!!).readBytes() else context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            read(bytes)
        }.getOrNull()

        fun read(bytes: ByteArray): Mp4? {
            val text = String(bytes, Charsets.ISO_8859_1)
            val data = ByteBuffer.wrap(bytes)
            val mvhd = text.indexOf("mvhd").takeIf { it >= 0 }?.plus(4) ?: return null
            val long = bytes[mvhd].toInt() == 1
            val scale = data.getInt(mvhd + if (long) 20 else 12)
            val length = if (long) data.getLong(mvhd + 24) else data.getInt(mvhd + 16).toLong() and 0xffffffffL
            // A tkhd box ends with its track's width and height (16.16 fixed point).
            val size = generateSequence(text.indexOf("tkhd").takeIf { it >= 0 }) { text.indexOf("tkhd", it + 4).takeIf { i -> i >= 0 } }
                .map { at -> (at - 4).let { box -> (data.getInt(box + data.getInt(box) - 8) ushr 16) to (data.getInt(box + data.getInt(box) - 4) ushr 16) } }
                .firstOrNull { it.first > 0 } ?: return null
            return Mp4(length * 1000 / scale.coerceAtLeast(1), size.first, size.second, bytes)
        }

        /** A clip of [durationMs] and [width] x [height]: ftyp, moov (mvhd, one track's tkhd) and mdat holding [media]. */
        fun write(durationMs: Long, width: Int, height: Int, media: ByteArray): ByteArray {
            fun box(type: String, body: ByteBuffer.() -> Unit, size: Int) =
                ByteBuffer.allocate(size).apply { putInt(size); put(type.toByteArray()); body() }.array()
            val matrix: ByteBuffer.() -> Unit = { intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { putInt(it) } }
            val ftyp = box("ftyp", { put("isom".toByteArray()); putInt(0x200); put("isommp42".toByteArray()) }, 24)
            val mvhd = box("mvhd", { putInt(0); putInt(0); putInt(0); putInt(1000); putInt(durationMs.toInt()); putInt(0x10000); putShort(0x100)
                position(position() + 10); matrix(); position(position() + 24); putInt(2) }, 108)
            val tkhd = box("tkhd", { putInt(7); putInt(0); putInt(0); putInt(1); putInt(0); putInt(durationMs.toInt())
                position(position() + 16); matrix(); putInt(width shl 16); putInt(height shl 16) }, 92)
            val trak = box("trak", { put(tkhd) }, 8 + tkhd.size)
            val moov = box("moov", { put(mvhd); put(trak) }, 8 + mvhd.size + trak.size)
            return ftyp + moov + box("mdat", { put(media) }, 8 + media.size)
        }
    }
}
