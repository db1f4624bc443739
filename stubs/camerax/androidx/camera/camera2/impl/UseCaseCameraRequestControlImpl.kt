// Stand-in for CameraX's camera-pipe request control (androidx.camera.camera2.impl): the option,
// tag and listener bundles each control type set, merged into what the camera is asked for, and
// the camera2 option for a capture request key.
package androidx.camera.camera2.impl

import android.hardware.camera2.CaptureRequest
import androidx.camera.core.Preview
import androidx.camera.core.impl.ConfigOption
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

/** The camera2 option that holds a capture request key's value. */
fun createCaptureRequestOption(key: CaptureRequest.Key<*>): ConfigOption = ConfigOption("camera2.captureRequest.option." + key.name, key)

class UseCaseCameraRequestControlImpl : RecordingRequestControl() {
    class InfoBundle(
        val options: Preview.Builder = Preview.Builder(1),
        val tags: MutableMap<String, Any> = LinkedHashMap(),
        val listeners: MutableSet<Any> = LinkedHashSet(),
        val template: Int? = null,
    )

    val infoBundleMap: LinkedHashMap<UseCaseCameraRequestControl.Type, InfoBundle> = LinkedHashMap()
    /** The merged bundles the camera was last updated with. */
    var cameraState: InfoBundle? = null
        private set

    fun updateCameraStateAsync(bundle: InfoBundle, streams: Any?): Deferred<Unit> {
        cameraState = bundle
        return CompletableDeferred(Unit)
    }

    companion object {
        /** All types' options, tags and listeners together; the first template set wins. */
        @JvmStatic fun merge(bundles: Map<UseCaseCameraRequestControl.Type, InfoBundle>): InfoBundle {
            val merged = InfoBundle()
            for (b in bundles.values) {
                merged.options.insertAllOptions(b.options.mMutableConfig)
                merged.tags.putAll(b.tags)
                merged.listeners.addAll(b.listeners)
            }
            return InfoBundle(merged.options, merged.tags, merged.listeners, bundles.values.firstNotNullOfOrNull { it.template })
        }
    }
}
