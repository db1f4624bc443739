/*
 * Starting and finishing a clip on the in-app recorder: MediaRecorder writes an MP4 (H.264 and
 * AAC, at the recorder's capture size, turned for the lens, at most 30 seconds) into the work
 * directory while a record session feeds it and the preview.
 */
package app.spirit.messenger.ui

import android.hardware.camera2.CameraDevice
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import java.io.File

/** Starts a clip; null when no camera is open or the recorder can't be prepared. */
fun CameraRecorder.start(): MediaRecorder? {
    if (device == null) return null
    val out = File(workDir.apply { mkdirs() }, "clip-${System.currentTimeMillis()}.mp4")
    @Suppress("DEPRECATION")
    val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(context) else MediaRecorder()
    return try {
        rec.setAudioSource(MediaRecorder.AudioSource.MIC)
        rec.setVideoSource(MediaRecorder.VideoSource.SURFACE)
        rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        rec.setOutputFile(out.path)
        rec.setVideoEncodingBitRate(2_500_000)
        rec.setVideoFrameRate(30)
        rec.setVideoSize(size.width, size.height)
        rec.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // The hint is the sensor's own turn, the same for the front and back lens.
        rec.setOrientationHint(sensorOrientation)
        rec.setMaxDuration(30_000)
        rec.prepare()
        recorder = rec
        file = out
        startSession(listOfNotNull(preview, rec.surface), CameraDevice.TEMPLATE_RECORD, { abandon() }, { runCatching { rec.start() } })
        rec
    } catch (e: Exception) {
        rec.release()
        out.delete()
        null
    }
}

/** Stops the clip and hands over its file; null when nothing usable was written. */
fun CameraRecorder.complete(): Uri? {
    val rec = recorder ?: return null
    val out = file
    // MediaRecorder throws when stopped before any frame arrived.
    val stopped = runCatching { rec.stop() }.isSuccess
    rec.release()
    recorder = null
    file = null
    if (stopped && out != null && out.length() > 0) return Uri.fromFile(out)
    out?.delete()
    return null
}
