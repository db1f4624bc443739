/*
 * Runs one of five no-argument actions chosen by `classId`, each reading its inputs from six
 * untyped slots: two camera-intro handlers that mark the intro as seen and then either continue or
 * ask for camera permission, a surface-combination check, an update of a saveable holder, and a
 * toggle that starts or finishes a video recording. Each branch casts the slots back to the types
 * it expects, so the caller must fill the slots in the order that branch reads them. The secondary
 * constructor puts the recording arguments into that order and sets `classId` to 4.
 */
package app.spirit.messenger.ui

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraDevice
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.util.Size
import android.view.Display
import android.view.Surface
import android.view.WindowManager

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.camera2.adapter.SupportedSurfaceCombination
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.SaveableHolder
import androidx.compose.runtime.saveable.SaveableStateRegistry
import androidx.compose.runtime.saveable.Saver

import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.spiritmode.SpiritChatDriver

import java.io.File

import kotlinx.coroutines.launch

// Shared body of several no-argument callbacks; `classId` selects which one runs.
@Suppress("UNCHECKED_CAST")
class ChatRouteLambda15(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
    val classId: Byte,
) : Function0<Any?> {

    /**
     * Slot order produced: recorder → first, onState → second, failed → third, startedAt → fourth,
     * elapsed → fifth, state → sixth, which matches the casts in the recording branch.
     */
    constructor(
        recorder: CameraRecorder,
        state: MutableState<Boolean>,
        onState: (File) -> Unit,
        failed: MutableState<Boolean>,
        startedAt: MutableLongState,
        elapsed: MutableLongState,
    ) : this(recorder, onState, failed, startedAt, elapsed, state, 4)

    /**
     * Branches 0, 2, 3 and the recording branch return Unit; branch 1 returns whatever
     * `checkSupported` returns.
     */
    override fun invoke(): Any? {
        // Every `classId` outside 0–3 reaches the recording branch, not only 4.
        return when (classId.toInt()) {
            0 -> {
                val preferences = first as SharedPreferences
                val context = second as Context
                val model = third as ConversationViewModel
                val beforeRequest = fourth as Function0<*>
                val launcher = fifth as ManagedActivityResultLauncher<String, *>
                val showIntro = sixth as MutableState<Boolean>
                // The intro flag is written before the permission check, so the intro counts as
                // seen whether or not permission is already held; `apply()` writes it
                // asynchronously.
                preferences.edit().putBoolean("intro_seen", true).apply()
                // With permission, the intro is hidden and the driver verifies; a null
                // `spiritDriver` still hides the intro but skips verification.
                if (context.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    showIntro.value = false
                    val spiritDriver: SpiritChatDriver? = model.spiritDriver
                    spiritDriver?.verify()
                } else {
                    // `beforeRequest` runs before the permission prompt, and `showIntro` is left
                    // true on this path.
                    beforeRequest.invoke()
                    launcher.launch("android.permission.CAMERA")
                }
                Unit
            }
            1 ->
                (first as SupportedSurfaceCombination).checkSupported(
                    second as SupportedSurfaceCombination.FeatureSettings,
                    third as ArrayList<*>,
                    fourth as LinkedHashMap<*, *>,
                    fifth as List<*>,
                    sixth as ArrayList<*>,
                )
            // Brings an existing holder up to date with new arguments and re-registers it only
            // when its registry or key changed.
            2 -> {
                val holder = first as SaveableHolder<Any?>
                val saver = second as Saver<Any?, Any>
                val registry = third as SaveableStateRegistry?
                val key = fourth as String?
                val inputs = sixth as Array<Any?>
                // The registry is compared by identity (`!==`) and the key by equality, so a new
                // but equal key string does not count as a change.
                var changed = false
                if (holder.registry !== registry) {
                    holder.registry = registry
                    changed = true
                }
                if (holder.key != key) {
                    holder.key = key
                    changed = true
                }
                // Saver, value and inputs are always overwritten, but changing only these never
                // causes re-registration.
                holder.saver = saver
                holder.value = fifth
                holder.inputs = inputs
                val entry = holder.entry
                // Re-register under the new registry or key.
                if (entry != null && changed) {
                    // Only a holder that already has an entry is re-registered; the entry is
                    // cleared before `register()` so the holder does not keep the one just
                    // unregistered.
                    entry.unregister()
                    holder.entry = null
                    holder.register()
                }
                Unit
            }
            // Same flow as branch 0, except verification runs as a coroutine in the controller's
            // scope, so this returns without waiting for it.
            3 -> {
                val preferences = first as SharedPreferences
                val context = second as Context
                val controller = third as ProtectedV2ViewerController
                val beforeRequest = fourth as Function0<*>
                val launcher = fifth as ManagedActivityResultLauncher<String, *>
                val showIntro = sixth as MutableState<Boolean>
                preferences.edit().putBoolean("intro_seen", true).apply()
                if (context.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    showIntro.value = false
                    controller.scope.launch { controller.start() }
                } else {
                    beforeRequest.invoke()
                    launcher.launch("android.permission.CAMERA")
                }
                Unit
            }
            else -> {
                val recorder = first as CameraRecorder
                val onState = second as (File) -> Unit
                val failed = third as MutableState<Boolean>
                val startedAt = fourth as MutableLongState
                val elapsed = fifth as MutableLongState
                val state = sixth as MutableState<Boolean>
                // A true `state` means a recording is running, so this invocation finishes it;
                // otherwise it tries to start one.
                if (state.value) {
                    finishVideoRecording(recorder, onState, state, failed)
                } else {
                    // The max-duration path captures the same objects, so hitting the limit
                    // finishes the recording exactly as a second tap would.
                    val onMaxDuration = { finishVideoRecording(recorder, onState, state, failed) }
                    val size: Size = recorder.size
                    val recorderContext = recorder.context
                    val recorderWorkDir = recorder.workDir
                    val preview: Surface? = recorder.preview
                    // Without a camera device or preview surface, only `failed` is set: no file is
                    // created and `state` stays false.
                    if (recorder.device == null || preview == null) {
                        failed.value = true
                    } else {
                        recorderWorkDir.mkdirs()
                        // The nanoTime suffix gives each recording in the work directory a
                        // distinct name.
                        val file =
                            File(recorderWorkDir, "${"recording-"}${System.nanoTime()}${".mp4"}")
                        // MediaRecorder(Context) is available from API 31.
                        val mediaRecorder =
                            if (Build.VERSION.SDK_INT >= 31) {
                                MediaRecorder(recorderContext)
                            } else {
                                MediaRecorder()
                            }
                        // MediaRecorder needs this order: sources, then output format, then output
                        // file and encoder settings, then `prepare()`; calling these out of order
                        // throws IllegalStateException, which the catch below handles.
                        try {
                            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
                            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE)
                            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                            mediaRecorder.setOutputFile(file.absolutePath)
                            // Records video at 4 Mbit/s and 30 fps at the recorder's size, with
                            // AAC audio at 96 kbit/s and 44.1 kHz.
                            mediaRecorder.setVideoEncodingBitRate(4_000_000)
                            mediaRecorder.setVideoFrameRate(30)
                            mediaRecorder.setVideoSize(size.width, size.height)
                            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                            mediaRecorder.setAudioEncodingBitRate(96_000)
                            mediaRecorder.setAudioSamplingRate(44_100)
                            // Orientation hint: the front lens adds the display rotation to the
                            // sensor orientation, the back lens subtracts it.
                            @Suppress("DEPRECATION")
                            val windowManager =
                                recorderContext.getSystemService(WindowManager::class.java)
                            @Suppress("DEPRECATION")
                            val defaultDisplay: Display? = windowManager?.defaultDisplay
                            // A missing window manager or display is treated as no rotation.
                            val deviceRotation: Int =
                                if (windowManager == null || defaultDisplay == null) {
                                    Surface.ROTATION_0
                                } else {
                                    defaultDisplay.rotation
                                }
                            val degrees =
                                when (deviceRotation) {
                                    Surface.ROTATION_90 -> 90
                                    Surface.ROTATION_180 -> 180
                                    Surface.ROTATION_270 -> 270
                                    else -> 0
                                }
                            // Example: sensor 270 and display rotated 90 gives front (270+90)%360
                            // = 0 and back (270−90+360)%360 = 180; the +360 keeps the back result
                            // non-negative, e.g. sensor 0 and rotation 270 gives 90.
                            mediaRecorder.setOrientationHint(
                                if (recorder.frontLens) {
                                    (recorder.sensorOrientation + degrees) % 360
                                } else {
                                    (recorder.sensorOrientation - degrees + 360) % 360
                                },
                            )
                            // The limit is 30,000 ms.
                            mediaRecorder.setMaxDuration(30_000)
                            // Finishes the recording once the 30 s limit is reached.
                            mediaRecorder.setOnInfoListener { _, _, _ -> onMaxDuration() }
                            // On any exception the recorder is released, the partial file deleted
                            // and `failed` set, and the method returns before `recorder`, the
                            // timers or `state` are touched.
                            mediaRecorder.prepare()
                        } catch (e: Exception) {
                            mediaRecorder.release()
                            file.delete()
                            failed.value = true
                            return Unit
                        }
                        // The recorder is stored before the session starts, so the second callback
                        // can check whether it is still the current one.
                        recorder.recorder = mediaRecorder
                        recorder.file = file
                        recorder.startSession(
                            listOf(preview, mediaRecorder.surface),
                            CameraDevice.TEMPLATE_RECORD,
                            {
                                // Releases whatever recorder is current at callback time and
                                // clears the field, which later makes the identity check below
                                // fail for this recorder.
                                recorder.recorder?.release()
                                recorder.recorder = null
                            },
                            {
                                // Starts only if this recorder is still the current one, so a
                                // recorder that was cleared or replaced before the callback runs
                                // is never started.
                                if (recorder.recorder === mediaRecorder) {
                                    mediaRecorder.start()
                                }
                            },
                        )
                        // `startedAt` uses `elapsedRealtime`, which keeps counting while the
                        // device sleeps. `state` becomes true as soon as `startSession` returns,
                        // before `mediaRecorder.start()` has necessarily run.
                        startedAt.longValue = SystemClock.elapsedRealtime()
                        elapsed.longValue = 0L
                        state.value = true
                    }
                }
                Unit
            }
        }
    }
}
