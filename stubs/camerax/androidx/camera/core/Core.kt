// Stand-in for CameraX core (androidx.camera.core): camera selectors and filters, the camera info
// a selector sees, and the preview, capture and analysis use cases. There is no sensor: a use case
// only records what it is given, an analyzer sees the frames a caller hands to
// ImageAnalysis.deliver and no others (and a session callback only the capture results a caller
// hands to ProcessCameraProvider.completeCapture), and a picture taken is the last frame the bound
// camera was shown, else a plain grey frame of the camera's size, as a JPEG.
package androidx.camera.core

import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.Executor

@RequiresOptIn
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalGetImage

/** One camera of the device: its Camera2 id, which way its lens faces (CameraCharacteristics.LENS_FACING_*) and its picture size. */
open class CameraInfo(val cameraId: String, val lensFacing: Int, val width: Int = 640, val height: Int = 480) {
    /** The last frame the camera was shown while bound. */
    @Volatile var frame: PictureFrame? = null
}

fun interface CameraFilter {
    fun filter(cameraInfos: MutableList<CameraInfo>): MutableList<CameraInfo>
}

/** Picks cameras by lens facing and then through each added filter, in order. */
class CameraSelector private constructor(private val lensFacing: Int?, private val filters: List<CameraFilter>) {
    fun filter(cameraInfos: List<CameraInfo>): List<CameraInfo> {
        var out = cameraInfos.filterTo(mutableListOf()) { lensFacing == null || it.lensFacing == lensFacing }
        for (filter in filters) out = filter.filter(out)
        return out
    }

    class Builder {
        private var lensFacing: Int? = null
        private val filters = mutableListOf<CameraFilter>()
        fun requireLensFacing(lensFacing: Int): Builder = apply { this.lensFacing = lensFacing }
        fun addCameraFilter(filter: CameraFilter): Builder = apply { filters += filter }
        fun build(): CameraSelector = CameraSelector(lensFacing, filters.toList())
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
        @JvmField val DEFAULT_FRONT_CAMERA = Builder().requireLensFacing(LENS_FACING_FRONT).build()
        @JvmField val DEFAULT_BACK_CAMERA = Builder().requireLensFacing(LENS_FACING_BACK).build()
    }
}

/** A bound use case knows its camera; the provider sets and clears it. */
abstract class UseCase {
    var camera: CameraInfo? = null
    /** The session this use case asks for while attached to a camera. */
    var attachedSessionConfig: androidx.camera.core.impl.SessionConfig = androidx.camera.core.impl.SessionConfig()
}

interface ImageInfo {
    val rotationDegrees: Int
    val timestamp: Long
    /** Adds what this image knows (its rotation) to the Exif data being built. */
    fun populateExifData(exifBuilder: androidx.camera.core.impl.utils.ExifData.Builder) { exifBuilder.setOrientationDegrees(rotationDegrees) }
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val format: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo
    @ExperimentalGetImage val image: Image? get() = null
    override fun close()

    interface PlaneProxy {
        val buffer: ByteBuffer
        val rowStride: Int
        val pixelStride: Int
    }
}

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider {
        fun onSurfaceRequested(preview: Preview)
    }

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder() {
        /** The options the built use case is configured with (R8 also used this builder for camera2 option bundles). */
        @JvmField val mMutableConfig = androidx.camera.core.impl.MutableOptionsBundle()

        /** A builder for an option bundle of the given kind (a camera2 option bundle is kind 1). */
        constructor(kind: Int) : this()

        fun insertAllOptions(config: androidx.camera.core.impl.MutableOptionsBundle) { mMutableConfig.insertAll(config) }
        fun build(): Preview = Preview()
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable? = null) :
    Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) { image.close() }
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = camera
            ?: return executor.execute { callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid camera")) }
        val picture = (camera.frame ?: PictureFrame(camera.width, camera.height, ByteArray(camera.width * camera.height) { 128.toByte() })).jpeg()
        executor.execute { callback.onCaptureSuccess(picture) }
    }

    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    companion object {
        const val ERROR_UNKNOWN = 0
        const val ERROR_FILE_IO = 1
        const val ERROR_CAPTURE_FAILED = 2
        const val ERROR_CAMERA_CLOSED = 3
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageAnalysis private constructor(
    val backpressureStrategy: Int,
    val outputImageFormat: Int,
    val resolutionSelector: Any?,
    val captureRequestOptions: Map<Any, Any?>,
    val sessionCaptureCallback: android.hardware.camera2.CameraCaptureSession.CaptureCallback?,
) : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    @Volatile private var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.analyzer = executor to analyzer }

    fun clearAnalyzer() { analyzer = null }

    /**
     * Hands one frame to the analyzer on its executor, as the camera would; with no analyzer set the
     * frame is closed at once. Returns whether an analyzer took it.
     */
    fun deliver(image: ImageProxy): Boolean {
        val (executor, target) = analyzer ?: run { image.close(); return false }
        executor.execute { target.analyze(image) }
        return true
    }

    class Builder {
        private var backpressure = STRATEGY_KEEP_ONLY_LATEST
        private var format = OUTPUT_IMAGE_FORMAT_YUV_420_888
        private var selector: Any? = null
        internal val options = LinkedHashMap<Any, Any?>()
        internal var sessionCaptureCallback: android.hardware.camera2.CameraCaptureSession.CaptureCallback? = null
        fun setBackpressureStrategy(strategy: Int): Builder = apply { backpressure = strategy }
        fun setOutputImageFormat(format: Int): Builder = apply { this.format = format }
        fun setResolutionSelector(selector: androidx.camera.core.resolutionselector.ResolutionSelector): Builder =
            apply { this.selector = selector }
        fun build(): ImageAnalysis = ImageAnalysis(backpressure, format, selector, options.toMap(), sessionCaptureCallback)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
    }
}
