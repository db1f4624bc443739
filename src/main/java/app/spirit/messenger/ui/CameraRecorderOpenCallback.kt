/*
 * Handles Camera2 device state for CameraRecorder. When the device opens, it is stored on the
 * recorder and a preview session is started over the preview surface. On disconnect or error, the
 * device is closed and the recorder's reference is cleared.
 */
package app.spirit.messenger.ui

import android.hardware.camera2.CameraDevice

class CameraRecorderOpenCallback(
    private val recorder: CameraRecorder,
    private val onFailed: () -> Unit,
) : CameraDevice.StateCallback() {
    override fun onOpened(device: android.hardware.camera2.CameraDevice) {
        recorder.device = device
        val surfaces = listOfNotNull(recorder.preview)
        // Without a preview surface, the device stays open with no session, and onFailed is not
        // called.
        if (surfaces.isEmpty()) return
        recorder.startSession(surfaces, android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW, onFailed) {}
    }
    override fun onDisconnected(device: android.hardware.camera2.CameraDevice) {
        device.close()
        // The reference is cleared only if it still points at this device, so a device opened
        // later is kept.
        if (recorder.device == device) recorder.device = null
    }
    override fun onError(device: android.hardware.camera2.CameraDevice, error: Int) {
        device.close()
        if (recorder.device == device) recorder.device = null
        recorder.main.execute(Runnable(onFailed))
    }
}
