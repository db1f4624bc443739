/*
 * Forwards MediaRecorder's maximum-duration event to onFinished on the main thread through the
 * recorder's executor; every other info code is ignored.
 */
package app.spirit.messenger.ui

import android.media.MediaRecorder

class CameraRecorderInfoListener(
    private val recorder: CameraRecorder,
    private val onFinished: () -> Unit,
) : MediaRecorder.OnInfoListener {
    override fun onInfo(mr: MediaRecorder?, what: Int, extra: Int) {
        // Reaching the duration cap ends the clip.
        if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
            recorder.main.execute(Runnable(onFinished))
        }
    }
}
