/*
 * Waits on a camera-provider future and, once it completes, attaches a new preview and the given
 * capture use case to a lifecycle owner. PhotoCameraLambda3 registers it as a listener on that
 * future, so future.get returns without waiting. The work is split in two. Getting the provider
 * can fail, and then nothing else happens. Binding can fail, and then cameraUnavailable is set,
 * which makes PhotoCameraLambda5 show its notice.
 */
package app.spirit.messenger.ui

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/**
 * Binds a preview on [view]'s surface provider and [capture] to [owner] once [future]
 * delivers the camera provider. The provider is stored in [providerRef] before binding;
 * if unbinding or binding fails, [cameraUnavailable] is set.
 */
class PhotoCameraBinder(
    scope: DisposableEffectScope,
    val providerRef: Ref.ObjectRef<ProcessCameraProvider?>,
    val future: ChainingListenableFuture<*, *>,
    val view: PreviewView,
    val owner: LifecycleOwner,
    val useFrontCamera: Boolean,
    val capture: ImageCapture,
    val cameraUnavailable: MutableState<Boolean>,
) : Runnable {
    override fun run() {
        // A throwing get and a failed cast are both caught. The method then returns before
        // providerRef or cameraUnavailable change, so no camera is bound and no notice appears.
        val provider = runCatching { future.get() as ProcessCameraProvider }.getOrNull() ?: return
        // Storing the provider first lets the dispose handler unbind it even when the binding
        // below throws.
        providerRef.element = provider
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(view.surfaceProvider)
        runCatching {
            // Clearing earlier bindings first lets a later run bind again, for example with the
            // other lens, without the old use cases still attached.
            provider.unbindAll()
            val selector =
                if (useFrontCamera) CameraSelector.DEFAULT_FRONT_CAMERA
                else CameraSelector.DEFAULT_BACK_CAMERA
            // An exception here or from unbindAll is caught by the enclosing runCatching. The
            // preview then stays unattached and cameraUnavailable becomes true.
            provider.bindToLifecycle(owner, selector, preview, capture)
        }.onFailure { cameraUnavailable.value = true }
    }
}
