/*
 * Runs one stored action when invoked. The byte [`Lambda$id`] picks a branch, and that branch
 * casts the slots `f$0` to `f$4` back to the types it expects. The branches start an incoming call
 * from a remote offer, refresh popup parameters, gate voice recording and photo capture on runtime
 * permissions, check the Spirit chat's PIN through a coroutine, take a picture, and act on the updater's
 * state. The slot order used to build an instance must match the branch for its id, or the casts
 * throw ClassCastException.
 */
package app.spirit.calls

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupLayout
import androidx.compose.ui.window.PopupProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import app.spirit.messenger.calls.CallCoordinatorDoneLambda
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.PinCheckResult
import app.spirit.messenger.data.VoiceRecorder
import app.spirit.messenger.spiritmode.SpiritChatDriver
import app.spirit.messenger.ui.ConversationViewModel
import app.spirit.messenger.ui.startRecording
import app.spirit.messenger.update.Updater

import java.io.File

import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.webrtc.SessionDescription

/** Runs one of several captured callbacks, chosen by [`Lambda$id`]. */
class `WebRtcAudioEngine$$ExternalSyntheticLambda6`(
    val `f$0`: Any?,
    val `f$1`: Any?,
    val `f$2`: Any?,
    val `f$3`: Any?,
    val `f$4`: Any?,
    val `Lambda$id`: Byte,
) : () -> Unit {

    /**
     * Stores testTag in `f$2` and properties in `f$3`, the reverse of the parameter order, because
     * branch 1 reads them back from those slots; the id is always 1.
     */
    constructor(
        layout: PopupLayout,
        onDismissRequest: (() -> Unit)?,
        properties: PopupProperties,
        testTag: String,
        layoutDirection: LayoutDirection,
    ) : this(layout, onDismissRequest, testTag, properties, layoutDirection, 1.toByte())

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (`Lambda$id`.toInt()) {
            0 -> {
                val engine = `f$0` as WebRtcAudioEngine
                val servers = `f$1` as ArrayList<TurnServer>
                val sdp = `f$2` as String
                val callback = `f$3` as CallCoordinatorDoneLambda
                val ref = `f$4` as Ref.ObjectRef<*>
                // Open must run before engine.pc is read; the `!!` on the next line throws
                // NullPointerException if engine.pc is still null after opening.
                engine.open(servers, false)
                val pc = engine.pc!!
                // Apply the remote offer with only its relay candidates.
                pc.setRemoteDescription(
                    engine.sdpObserver(
                        onSet = { WebRtcAudioEngineAction(engine, callback, ref, 13.toByte())() },
                        onFailure = { callback(Result.failure(IllegalStateException(it))) },
                    ),
                    SessionDescription(SessionDescription.Type.OFFER, relayOnly(sdp)),
                )
            }
            1 -> (`f$0` as PopupLayout).updateParameters(
                `f$1` as (() -> Unit)?, // onDismissRequest
                `f$3` as PopupProperties, // properties
                `f$2` as String, // testTag
                `f$4` as LayoutDirection, // layoutDirection
            )
            2 -> {
                val context = `f$0` as Context
                val beforeRequest = `f$1` as () -> Unit
                val permissionLauncher = `f$2` as ManagedActivityResultLauncher<String, *>
                val recorder = `f$3` as VoiceRecorder
                val model = `f$4` as ConversationViewModel
                // checkSelfPermission returns 0, PackageManager.PERMISSION_GRANTED, when the
                // microphone permission is held, and only then does recording start here.
                if (context.checkSelfPermission("android.permission.RECORD_AUDIO") == 0) {
                    startRecording(recorder, model)
                } else {
                    // When the permission is missing, beforeRequest runs before the system prompt,
                    // and this branch itself never starts recording after requesting.
                    beforeRequest()
                    permissionLauncher.launch("android.permission.RECORD_AUDIO")
                }
            }
            3 -> {
                val scope = `f$0` as CoroutineScope
                val inputState = `f$1` as MutableState<String>
                val session = `f$2` as AppSession
                val driver = `f$3` as SpiritChatDriver
                val outputState = `f$4` as MutableState<*>
                // The text is copied before the field is cleared, so the coroutine still gets what
                // was typed while the input empties during this call.
                val chars = inputState.value.toCharArray()
                inputState.value = ""
                scope.launch {
                    // The typed app PIN starts the Spirit PIN epoch and the driver verifies again; a
                    // refused PIN shows in outputState.
                    val checked = try { session.confirmPin(chars) } finally { chars.fill('\u0000') }
                    (outputState as MutableState<String?>).value = when (checked) {
                        PinCheckResult.Ok -> { driver.verify(); null }
                        is PinCheckResult.Wait -> "Too many wrong PINs. Try again later."
                        is PinCheckResult.Wrong -> "That isn't your app PIN."
                        PinCheckResult.Wiped -> null
                    }
                }
            }
            4 -> {
                val context = `f$0` as Context
                val beforeCapture = `f$1` as () -> Unit
                val captureLauncher = `f$2` as ManagedActivityResultLauncher<Uri, *>
                val file = `f$3` as File
                val permissionLauncher = `f$4` as ManagedActivityResultLauncher<String, *>
                // Unlike the microphone branch, beforeCapture runs only once permission is
                // granted, and the denied path only requests CAMERA.
                if (context.checkSelfPermission("android.permission.CAMERA") == 0) {
                    beforeCapture()
                    // The authority is the package name plus ".gallerycapture"; getUriForFile
                    // throws IllegalArgumentException if no configured FileProvider with that
                    // authority covers the file.
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".gallerycapture", file)
                    captureLauncher.launch(uri)
                } else {
                    permissionLauncher.launch("android.permission.CAMERA")
                }
            }
            5 -> {
                val capture = `f$0` as ImageCapture
                val context = `f$1` as Context
                val busyState = `f$2` as MutableState<Boolean>
                val onCaptured = `f$3` as Function2<*, *, *>
                val resultState = `f$4` as MutableState<*>
                // Busy is raised before takePicture; the callback gets onCaptured with both
                // states, and its methods run on the main thread through the main executor.
                busyState.value = true
                capture.takePicture(
                    ContextCompat.getMainExecutor(context),
                    object : ImageCapture.OnImageCapturedCallback() {
                        // A frame lowers busy and hands its JPEG bytes and rotation to onCaptured; a
                        // failure lowers busy and marks the camera unavailable in resultState.
                        override fun onCaptureSuccess(image: ImageProxy) {
                            val jpeg = image.use { val b = it.planes[0].buffer; ByteArray(b.remaining()).also(b::get) }
                            busyState.value = false
                            (onCaptured as (ByteArray, Int) -> Any?)(jpeg, image.imageInfo.rotationDegrees)
                        }
                        override fun onError(exception: ImageCaptureException) {
                            busyState.value = false
                            (resultState as MutableState<Boolean>).value = true
                        }
                    },
                )
            }
            else -> {
                // Every id other than 0 to 5 lands here and runs the update action.
                val beforeInstall = `f$0` as () -> Unit
                val context = `f$1` as Context
                val scope = `f$2` as CoroutineScope
                val updateState = `f$3` as State<Updater.State>
                val installPermissionState = `f$4` as MutableState<Boolean>
                Updater.config()
                val value = updateState.value
                if (value is Updater.State.Available) {
                    Updater.config()
                    val manifest = Updater.current(context)
                    // With no manifest the call does nothing; otherwise the state becomes
                    // Downloading with a first value of 0 before the work is queued, so observers
                    // see the download at once.
                    if (manifest != null) {
                        Updater._state.value = Updater.State.Downloading(0L, manifest.versionName, manifest.size)
                        // The "wifi_only" flag in the private "spirit_update" preferences selects
                        // UNMETERED, so the work waits for an unmetered network; otherwise any
                        // connection is enough.
                        val network = if (
                            context.applicationContext.getSharedPreferences("spirit_update", 0)
                                .getBoolean("wifi_only", false)
                        ) NetworkType.UNMETERED else NetworkType.CONNECTED
                        val request = OneTimeWorkRequest.Builder(Updater.DownloadWorker::class.java)
                            .setConstraints(Constraints.Builder().setRequiredNetworkType(network).build())
                            .build()
                        // KEEP means that while work named "spirit.update.download" is pending or
                        // running, a new request is dropped and the existing one stays.
                        WorkManager.getInstance(context)
                            .enqueueUniqueWork("spirit.update.download", ExistingWorkPolicy.KEEP, request)
                    }
                } else if (value is Updater.State.Ready) {
                    // Without permission to request installs, installPermissionState is raised,
                    // and both beforeInstall and the install are skipped.
                    if (context.packageManager.canRequestPackageInstalls()) {
                        beforeInstall()
                        // The installer is fed off the main thread; a failure shows as the updater's failed install.
                        scope.launch(Dispatchers.IO) {
                            try { Updater.install(context) } catch (e: Exception) { Updater.installFinished(context, false) }
                        }
                    } else {
                        installPermissionState.value = true
                    }
                }
            }
        }
    }
}
