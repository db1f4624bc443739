/*
 * Drives a Camera2 device and capture session for video clips. Camera callbacks run on a dedicated
 * handler thread, and failures are posted through the main executor. The open callback stores the
 * device here and starts a preview session. startSession closes any earlier session first, and its
 * session callback stores the new session and starts the repeating request. The capture size is
 * chosen once, at construction, from the back camera, or from the front camera when there is no
 * back camera.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import androidx.core.content.ContextCompat
import java.io.File
import java.util.concurrent.Executor

/**
 * Records a video clip by driving Camera2 directly, with MediaRecorder writing the file.
 *
 * [abandon] stops an in-flight recording and deletes the file.
 */
class CameraRecorder(internal val context: Context, internal val workDir: File) {

    internal val manager = context.getSystemService(CameraManager::class.java)!!

    /** Camera2 callbacks run on this thread, not the caller's. */
    internal val thread = HandlerThread("spirit-video").apply { start() }
    /**
     * This handler is passed to createCaptureSession and setRepeatingRequest, so session callbacks
     * and capture results arrive on the spirit-video thread.
     */
    val handler = Handler(thread.looper)
    /** Failures are posted here so callers receive them on the main thread. */
    val main: Executor = ContextCompat.getMainExecutor(context)

    var device: CameraDevice? = null
    var session: CameraCaptureSession? = null
    internal var recorder: MediaRecorder? = null
    internal var file: File? = null
    /** UI preview surface, applied when the camera opens. */
    var preview: Surface? = null
    internal var frontLens = false
    /** Camera sensor orientation. */
    var sensorOrientation: Int = 90

    /** Whether this device has a front camera. */
    val hasFront: Boolean = runCatching { lens(front = true) != null }.getOrDefault(false)

    /** The capture size: 720p where the camera supports it, else the largest size within
     *  that ceiling, else the smallest offered. */
    val size: Size = run {
        // Back lens first, front as fallback. A failure while querying cameras yields an empty
        // size list, which ends in the 1280x720 default.
        val id = runCatching { lens(front = false) ?: lens(front = true) }.getOrNull()
        val available = id?.let {
            manager.getCameraCharacteristics(it)
                .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                ?.getOutputSizes(MediaRecorder::class.java).orEmpty().toList()
        }.orEmpty()
        // Example: if 1920x1080, 960x720 and 640x480 are offered, there is no exact 720p, so
        // 960x720 wins as the largest area within 1280 by 720. If every size exceeds that ceiling,
        // the smallest one is taken.
        available.firstOrNull { it.width == 1280 && it.height == 720 }
            ?: available.filter { maxOf(it.width, it.height) <= 1280 && minOf(it.width, it.height) <= 720 }
                .maxByOrNull { it.width * it.height }
            ?: available.minByOrNull { it.width * it.height }
            ?: Size(1280, 720)
    }

    /**
     * Returns the id of the first camera whose facing matches, or null if none does. The callers
     * here wrap it in runCatching because the camera queries can throw.
     */
    fun lens(front: Boolean): String? {
        val facing = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
        return manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) == facing
        }
    }

    /**
     * Configure a capture session over [targets] and repeat [template] on it, retiring any
     * session still open. If the session can't be created, [onFailed] runs on the main thread.
     */
    fun startSession(targets: List<Surface>, template: Int, onFailed: () -> Unit, onRunning: () -> Unit) {
        // If no device is open, this returns without doing anything, and neither onFailed nor
        // onRunning is called.
        val camera = device ?: return
        // Any error from closing the old session is ignored, so the new session is still
        // attempted.
        runCatching { session?.close() }
        session = null
        try {
            camera.createCaptureSession(
                targets,
                CameraRecorderSessionCallback(this, camera, template, onRunning, targets, onFailed),
                handler
            )
        } catch (e: Exception) {
            // A synchronous failure from createCaptureSession is reported the same way as an
            // asynchronous configure failure.
            main.execute(onFailed)
        }
    }

    fun abandon() {
        // stop is guarded because MediaRecorder throws when stopped without valid data. release
        // runs either way.
        recorder?.let { runCatching { it.stop() }; it.release() }; recorder = null
        file?.delete(); file = null
    }

    /** Close the capture session and the device, keeping the file. */
    fun closeCamera() {
        // Each close is guarded separately, so a failure closing the session still closes the
        // device and clears both references.
        runCatching { session?.close() }
        session = null
        runCatching { device?.close() }
        device = null
    }
}
