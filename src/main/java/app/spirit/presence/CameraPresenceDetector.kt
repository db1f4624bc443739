/*
 * Reports whether viewers face the front camera, sending verdicts from two stages to a
 * PresenceVerdictListener. start checks camera permission and the metadata-derived capability,
 * then obtains the camera provider on the main thread and binds one ImageAnalysis use case whose
 * Camera2 request turns on simple face statistics. Completed capture results drive the primary
 * stage through the session capture callback. Analysis frames on a single-thread executor drive
 * the secondary stage through secondStageCount. Both stages are throttled to framesPerSecond and
 * share the volatile listener, which stop clears first so late callbacks and pending binds are
 * dropped.
 */
package app.spirit.presence

import android.Manifest
import android.content.Context
import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.FaceDetector
import android.os.SystemClock
import android.util.Size
import androidx.camera.camera2.interop.Camera2Interop
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.resolutionselector.AspectRatioStrategy
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Camera-based viewer presence. The camera's own `STATISTICS_FACES` capture result is the primary
 * stage; [secondStageCount] runs the platform [FaceDetector] over a decimated luma copy of an
 * analysis frame as the second stage.
 *
 * Binding happens on the main thread: `start` hops there through [mainThread]; `stop` runs
 * synchronously on the caller's thread.
 */
class CameraPresenceDetector(
    private val context: Context,
    private val owner: LifecycleOwner,
    private val framesPerSecond: Int,
) {

    /** First front-facing camera, or null when there is none or the lookup fails. */
    private val cameraId = runCatching {
        // A missing CameraManager, or any exception during the lookup, leaves cameraId null
        // instead of failing construction.
        val manager = context.getSystemService(CameraManager::class.java) ?: return@runCatching null
        // Takes the first front-facing id in list order; with no front lens the result is null.
        manager.cameraIdList.firstOrNull { id ->
            manager.getCameraCharacteristics(id)
                .get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
        }
    }.getOrNull()

    /** Cheap synchronous probe: camera metadata only. */
    val capability: PresenceCapability = runCatching {
        val id = cameraId
        if (id == null) PresenceCapability(0, false)
        else {
            val characteristics = context.getSystemService(CameraManager::class.java)!!
                .getCameraCharacteristics(id)
            val modes = characteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES)
                ?: intArrayOf()
            val maxFaces = characteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT) ?: 0
            // A missing mode list counts as empty, so the camera is supported only if it offers
            // SIMPLE face detection and reports a maximum face count above zero.
            PresenceCapability(
                maxFaces,
                modes.contains(CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE) &&
                    maxFaces > 0,
            )
        }
    }.getOrDefault(PresenceCapability(0, false))

    /**
     * Read from the main thread, the analysis executor and the capture callback thread; null means
     * stopped, and start compares it by identity to detect a later start or stop.
     */
    @Volatile private var listener: PresenceVerdictListener? = null
    /**
     * Gates the secondary stage and becomes true only after the use case is bound.
     */
    @Volatile internal var second = false
    private val mainThread = PresenceExecutor()
    private var provider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null
    private var executor: ExecutorService? = null

    fun start(listener: PresenceVerdictListener) {
        // Tears down any earlier session, so each start begins unbound with fresh state.
        stop()
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            listener.onUnavailable(PresenceUnavailable.Permission)
            return
        }
        val id = cameraId
        if (id == null || !capability.supported) {
            listener.onUnavailable(PresenceUnavailable.Unsupported)
            return
        }
        this.listener = listener
        // stop has just cleared executor, so this always creates a new single-thread executor for
        // the analyzer.
        val image = executor ?: Executors.newSingleThreadExecutor().also { executor = it }
        ProcessCameraProvider.getInstance(context).also { future ->
            future.addListener({
                // A stop or a newer start since this request leaves the result unbound.
                if (this.listener !== listener) return@addListener
                // The listener runs only after the future completes, so get does not block, though
                // it rethrows a provider failure.
                val bound = future.get()
                val current = provider ?: bound
                val selector = CameraSelector.Builder().addCameraFilter(CameraIdFilter(id)).build()
                val useCase = buildAnalysis(image)
                current.bindToLifecycle(owner, selector, useCase)
                provider = current
                analysis = useCase
                // Set last, after binding succeeds, so the analyzer never runs the secondary stage
                // before the session is bound.
                second = true
            }, mainThread)
        }
    }

    fun stop() {
        // Cleared first so the analyzer, the capture callback and a pending bind all see a stopped
        // detector and return early.
        listener = null
        second = false
        analysis?.let { useCase ->
            useCase.clearAnalyzer()
            // Unbind failures are swallowed so stop always finishes resetting its state.
            runCatching { provider?.unbind(useCase) }
        }
        analysis = null
        provider = null
        // Shutdown refuses new analysis work but lets a frame already being analyzed finish.
        executor?.shutdown()
        executor = null
    }

    private fun buildAnalysis(image: ExecutorService): ImageAnalysis {
        // Aims for about 320x320, prefers 4:3, and falls back to the closest lower size and then a
        // higher one; only the newest frame is kept while one is being analyzed.
        val use = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder().setAspectRatioStrategy(AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY)
                    .setResolutionStrategy(
                        ResolutionStrategy(Size(320, 320), ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER),
                    ).build(),
            )
            .apply {
                // Face statistics feed the primary stage through the session capture callback.
                Camera2Interop.Extender(this)
                    .setCaptureRequestOption(
                        CaptureRequest.STATISTICS_FACE_DETECT_MODE,
                        CameraCharacteristics.STATISTICS_FACE_DETECT_MODE_SIMPLE,
                    )
                    .setSessionCaptureCallback(captureCallback)
            }
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888)
            .build()
        use.setAnalyzer(image) { proxy ->
            try {
                val active = listener ?: return@setAnalyzer
                if (!second) return@setAnalyzer
                val nowMs = SystemClock.elapsedRealtime()
                // framesPerSecond is clamped to 1..30, so 5 gives a 200 ms gap, 0 gives 1000 ms,
                // and 60 gives 33 ms.
                if (nowMs - lastSecondMs < 1000L / framesPerSecond.coerceIn(1, 30)) return@setAnalyzer
                lastSecondMs = nowMs
                val (eyes, count) = secondStageCount(proxy)
                active.onVerdict(ViewingVerdict(eyes, count, nowMs, ViewerPresenceVerdict.Stage.Second))
            } finally {
                // Closing in finally releases the frame on every early return or exception;
                // without it, CameraX would deliver no further frames.
                proxy.close()
            }
        }
        return use
    }

    companion object {
        private const val SECOND_STAGE_MAX_EDGE = 320
        private const val SECOND_STAGE_MAX_FACES = 6
        private const val EYE_CONFIDENCE_FLOOR = 0.5f

        /**
         * The second stage: decimates the luma plane, rotates it upright and runs the platform
         * [FaceDetector] on it. Returns the number of faces at or above [EYE_CONFIDENCE_FLOOR]
         * together with the total number found, bounded to <=[SECOND_STAGE_MAX_FACES].
         */
        @JvmStatic
        fun secondStageCount(image: ImageProxy): Pair<Int, Int> {
            // Plane 0 of a YUV_420_888 image is the luma plane.
            val plane = image.planes[0]; val buffer = plane.buffer
            val sourceWidth = image.width; val sourceHeight = image.height
            // Whole source rows/columns are skipped so the longer edge is at most
            // SECOND_STAGE_MAX_EDGE, sampling in the plane's own row and pixel strides.
            val step = maxOf(1, (maxOf(sourceWidth, sourceHeight) + SECOND_STAGE_MAX_EDGE - 1) / SECOND_STAGE_MAX_EDGE)
            // Example: 1280x720 gives step (1280+319)/320 = 4 and 320x180; 640x480 gives step 2
            // and 320x240.
            val decimatedWidth = sourceWidth / step
            val decimatedHeight = sourceHeight / step
            // The frame's rotation metadata is applied here so the detector sees an upright image.
            val rotation = image.imageInfo.rotationDegrees
            // Quarter turns swap the edges, so a 320x180 decimated frame at 90 degrees becomes 180
            // wide and 320 tall.
            val width = if (rotation == 90 || rotation == 270) decimatedHeight else decimatedWidth
            val height = if (rotation == 90 || rotation == 270) decimatedWidth else decimatedHeight
            // FaceDetector needs an even bitmap width: an odd last column is dropped.
            val evenWidth = width and (-2)
            // Frames too small for an image of at least 2x2 report no faces.
            if (evenWidth < 2 || height < 2) return 0 to 0
            val pixels = IntArray(evenWidth * height)
            repeat(decimatedHeight) { y ->
                repeat(decimatedWidth) { x ->
                    val luma = buffer.get(y * step * plane.rowStride + x * step * plane.pixelStride)
                        .toInt() and 0xFF
                    val rotatedX: Int; val rotatedY: Int
                    when (rotation) { // source coordinates to upright coordinates
                        // At 90 degrees, source row y becomes upright column decimatedHeight-1-y,
                        // and source column x becomes upright row x.
                        90 -> { rotatedX = decimatedHeight - 1 - y; rotatedY = x }
                        180 -> { rotatedX = decimatedWidth - 1 - x; rotatedY = decimatedHeight - 1 - y }
                        270 -> { rotatedX = y; rotatedY = decimatedWidth - 1 - x }
                        else -> { rotatedX = x; rotatedY = y }
                    }
                    // Writes opaque gray from the luma value and skips pixels that land in the
                    // dropped odd column.
                    if (rotatedX < evenWidth) pixels[rotatedY * evenWidth + rotatedX] =
                        (0xFF shl 24) or (luma shl 16) or (luma shl 8) or luma
                }
            }
            // FaceDetector requires RGB_565; the bitmap is mutable so that it can be wiped, and the
            // intermediate pixel array is zeroed once it has been copied into it.
            val workCopy = Bitmap.createBitmap(evenWidth, height, Bitmap.Config.RGB_565).apply { setPixels(pixels, 0, evenWidth, 0, 0, evenWidth, height) }; pixels.fill(0)
            // The bitmap is wiped and recycled whether detection succeeds or throws.
            try {
                val faces = Array<FaceDetector.Face?>(SECOND_STAGE_MAX_FACES) { null }
                val detector = FaceDetector(evenWidth, height, SECOND_STAGE_MAX_FACES)
                // findFaces fills at most SECOND_STAGE_MAX_FACES slots and returns how many it
                // filled.
                val count = detector.findFaces(workCopy, faces)
                // take(count) ignores unfilled slots; only faces with confidence of at least 0.5
                // count toward the first value.
                return faces.take(count).count {
                    it?.confidence()?.let { confidence -> confidence >= EYE_CONFIDENCE_FLOOR } == true
                } to count
            } finally { workCopy.eraseColor(0); workCopy.recycle() }
        }
    }

    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            // Runs for every completed capture and returns at once when the detector is stopped.
            val active = listener ?: return
            val now = SystemClock.elapsedRealtime(); val minInterval = 1000L / framesPerSecond.coerceIn(1, 30)
            // The throttle clock advances only when the result carries face statistics, so a
            // result without them does not delay the next one.
            if (now - lastPrimaryMs < minInterval) return
            val faces = result[CaptureResult.STATISTICS_FACES] ?: return
            lastPrimaryMs = now
            // Camera2 face scores range from 1 to 100; for example, scores 30, 60 and 80 give a
            // count of 3 and eyes of 2, both capped at 16.
            val count = faces.count { it.score >= 1 }.coerceAtMost(16)
            val eyes = faces.count { it.score >= 50 }.coerceAtMost(count)
            active.onVerdict(ViewingVerdict(eyes, count, now, ViewerPresenceVerdict.Stage.Primary))
        }
    }
    /**
     * Per-stage throttle timestamps; starting at 0 lets the first result of each stage through.
     */
    @Volatile private var lastPrimaryMs = 0L; @Volatile private var lastSecondMs = 0L
}
