// Stand-in for CameraX's process camera provider (androidx.camera.lifecycle.ProcessCameraProvider):
// the device's cameras come from the platform CameraManager (none unless the host has some); use
// cases are bound to a selected camera until unbound or until the owner's lifecycle is destroyed.
// A picture the host hands deliverFrame is what the bound cameras see: the bound analyses get it as a
// camera frame, and a picture taken is that frame. Each camera's size is its sensor's pixel array.
// The camera captures nothing by itself: completeCapture hands a caller's capture result on.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val context: Context) {
    private val bound = LinkedHashSet<UseCase>()

    /** The provider the lifecycle bindings live in; here the same one. */
    val lifecycleCameraProvider: ProcessCameraProvider get() = this

    val availableCameraInfos: List<CameraInfo>
        get() {
            val manager = context.getSystemService(CameraManager::class.java) ?: return emptyList()
            return manager.cameraIdList.map { id ->
                val characteristics = manager.getCameraCharacteristics(id)
                val facing = characteristics.get(CameraCharacteristics.LENS_FACING)
                val size = characteristics.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE) ?: android.util.Size(640, 480)
                CameraInfo(id, if (facing == CameraCharacteristics.LENS_FACING_FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK, size.width, size.height)
            }
        }

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): CameraInfo {
        check(owner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "The lifecycle owner is destroyed" }
        val camera = selector.filter(availableCameraInfos).firstOrNull()
            ?: throw IllegalArgumentException("No available camera can be found")
        for (useCase in useCases) {
            val other = useCase.camera
            require(other == null || other.cameraId == camera.cameraId) { "Use case is already bound to camera ${other?.cameraId}" }
            useCase.camera = camera
            bound += useCase
        }
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) unbind(*useCases)
        })
        return camera
    }

    /**
     * A capture completed on the camera: hands [result] to the session capture callback of every
     * bound analysis use case, on the caller's thread, as Camera2 would on its own.
     */
    fun completeCapture(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        val callbacks = synchronized(this) { bound.mapNotNull { (it as? ImageAnalysis)?.sessionCaptureCallback } }
        callbacks.forEach { it.onCaptureCompleted(session, request, result) }
    }

    @Synchronized
    fun unbind(vararg useCases: UseCase) {
        for (useCase in useCases) if (bound.remove(useCase)) useCase.camera = null
    }

    @Synchronized
    fun unbindAll() {
        bound.forEach { it.camera = null }
        bound.clear()
    }

    companion object {
        private var instance: ProcessCameraProvider? = null
        /** Every application's provider: a frame reaches the cameras bound in any of them, whichever asked last. */
        private val providers = java.util.Collections.synchronizedMap(java.util.WeakHashMap<Context, ProcessCameraProvider>())

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext ?: context
            val provider = instance?.takeIf { it.context === app } ?: providers.getOrPut(app) { ProcessCameraProvider(app) }.also { instance = it }
            return ChainingListenableFuture<Any?, ProcessCameraProvider>().also { it.set(provider) }
        }

        /**
         * The bound cameras see a grey-scale picture (one byte a pixel, row by row): it is each one's last
         * frame, and each bound analysis gets it as a frame. Returns whether a camera is bound.
         */
        @JvmStatic fun deliverFrame(width: Int, height: Int, luminance: ByteArray): Boolean {
            val bound = synchronized(providers) { providers.values.toList() }.flatMap { p -> synchronized(p) { p.bound.toList() } }
            bound.mapNotNull { it.camera }.forEach { it.frame = androidx.camera.core.PictureFrame(width, height, luminance) }
            bound.filterIsInstance<ImageAnalysis>().forEach { it.deliver(androidx.camera.core.PictureFrame(width, height, luminance)) }
            return bound.any { it.camera != null }
        }
    }
}
