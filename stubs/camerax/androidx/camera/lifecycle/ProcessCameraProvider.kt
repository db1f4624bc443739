// Stand-in for CameraX's process camera provider (androidx.camera.lifecycle.ProcessCameraProvider):
// the device's cameras come from the platform CameraManager (none unless the host has some); use
// cases are bound to a selected camera until unbound or until the owner's lifecycle is destroyed.
// A picture the host hands deliverFrame reaches the bound analyses as a camera frame.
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
                val facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING)
                CameraInfo(id, if (facing == CameraCharacteristics.LENS_FACING_FRONT) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK)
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

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
            val app = context.applicationContext ?: context
            val provider = instance?.takeIf { it.context === app } ?: ProcessCameraProvider(app).also { instance = it }
            return ChainingListenableFuture<Any?, ProcessCameraProvider>().also { it.set(provider) }
        }

        /** The camera sees a grey-scale picture (one byte a pixel, row by row): each bound analysis gets it as a frame. */
        @JvmStatic fun deliverFrame(width: Int, height: Int, luminance: ByteArray): Boolean {
            val analyses = instance?.let { p -> synchronized(p) { p.bound.filterIsInstance<ImageAnalysis>() } }.orEmpty()
            return analyses.count { it.deliver(androidx.camera.core.PictureFrame(width, height, luminance)) } > 0
        }
    }
}
