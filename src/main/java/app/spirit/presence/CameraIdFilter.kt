/*
 * Narrows CameraX's candidate cameras to the one whose Camera2 id matches, giving an empty list
 * when none does.
 */
package app.spirit.presence

import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.core.CameraFilter
import androidx.camera.core.CameraInfo

internal class CameraIdFilter(private val cameraId: String) : CameraFilter {
    override fun filter(cameraInfos: MutableList<CameraInfo>): MutableList<CameraInfo> =
        cameraInfos.filterTo(mutableListOf()) { Camera2CameraInfo.from(it).cameraId == cameraId }
}
