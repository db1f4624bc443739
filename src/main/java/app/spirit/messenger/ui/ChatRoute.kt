/*
 * The conversation route: draws ConversationScreen from the view model's state and binds each of
 * its actions to the view model (ConversationViewModelActions.kt), the voice recorder, the system
 * pickers and the route's navigation callbacks. ChatRouteContent and ChatRouteLambda17 call it
 * with the same twelve positional arguments.
 */
package app.spirit.messenger.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.spirit.calls.`WebRtcAudioEngine$$ExternalSyntheticLambda6`
import app.spirit.messenger.data.AppSession
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.VoiceRecorder
import app.spirit.messenger.data.VoicePlayer
import app.spirit.messenger.data.PhotoPrep
import app.spirit.messenger.data.pauseVoiceWhileActive
import app.spirit.messenger.variant.Variant
import app.spirit.messenger.protectedmedia.ProtectedViewerRoute
import androidx.room.`RoomDatabase$closeBarrier$1`
import kotlin.ExceptionsHub
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.currentComposer
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.CoroutineScope
import app.spirit.messenger.data.showAttachment
import app.spirit.messenger.data.tickRecording
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.ui.screens.conversation.ConversationActions
import app.spirit.ui.screens.conversation.ConversationScreen
import app.spirit.ui.screens.conversation.ProtectedSendUi
import app.spirit.ui.screens.profile.TrimActions
import app.spirit.ui.screens.profile.TrimUi
import app.spirit.ui.screens.spiritmode.ProtectedSendV2Ui
import app.spirit.messenger.data.AttachmentDraft
import androidx.datastore.core.protectDraft
import kotlinx.coroutines.flow.update
import app.spirit.ui.screens.spiritmode.SpiritCameraIntroScreen
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.spirit.messenger.data.VideoPrep

/**
 * The chat route's navigation targets: each names a route the graph registers. [blockConfirm]
 * opens the contact, [blocked] this chat's privacy page, [ignored] its Spirit Mode page,
 * [FORWARD_PICK] Spirit Mode recovery and [GROUPS] the privacy page.
 */
internal object Routes {
    fun blockConfirm(id: String) = "contact/$id"
    fun blocked(id: String) = "chat/$id/privacy"
    fun ignored(id: String) = "chat/$id/spirit"
    const val FORWARD_PICK = "privacy/spirit-mode/recovery"
    const val GROUPS = "privacy"
}

/**
 * One conversation. [onLeavingApp] is told before a system picker opens; [onLeave] pops the chat
 * once the contact is blocked. [keys], [session] and [messenger] are there when Spirit Mode is set
 * up on this phone; the Spirit pages ([onOpenPrivacy], [onSpiritRequest], [onSpiritRecover]) are
 * registered only then.
 */
@Composable
internal fun ChatRoute(
    model: ConversationViewModel,
    onBack: () -> Unit,
    onOpenContact: () -> Unit,
    onLeavingApp: () -> Unit,
    keys: KeyringPhoneKeys?,
    session: AppSession,
    messenger: Messenger?,
    onOpenPrivacy: () -> Unit,
    onSpiritRequest: () -> Unit,
    onSpiritRecover: () -> Unit,
    onLeave: () -> Unit,
    onOpenPrivacyPage: () -> Unit,
) {
    val context = LocalContext.current
    val ui = model.state.collectAsState().value
    val error = model.error.collectAsState().value
    val blocked = model.blocked.collectAsState().value
    LaunchedEffect(blocked) { if (blocked) onLeave() }
    // Reloads on every change of the chats; leaving the route hides a revealed message.
    LaunchedEffect(model) { ConversationViewModel3(model).watchChatsVersion() }
    // Opening the chat pulls what waits in its mailbox.
    LaunchedEffect(model) { ConversationViewModel3(model).sync() }
    DisposableEffect(model) { ChatRouteLambda2(model, 1)(this) as DisposableEffectResult }

    val recorder = remember(model) { VoiceRecorder(context) }
    // A voice message plays when the view model asks; a call stops it, and so does leaving the chat.
    val player = remember(model) { VoicePlayer() }
    val playing = model.playRequest.collectAsState()
    @Suppress("UNCHECKED_CAST")
    LaunchedEffect(playing.value) { (ScanRouteLambda(5, model, null, playing, player, null) as suspend CoroutineScope.() -> Unit)(this) }
    LaunchedEffect(model) { model.pauseVoiceWhileActive(player, recorder) }
    DisposableEffect(model) { PinChooserLambda6(recorder, player, 7)(this) as DisposableEffectResult }
    // Counts the seconds of a voice message while one is being recorded.
    val recording = ui.recordingSeconds != null
    LaunchedEffect(recording) { if (recording) model.tickRecording(ui, recorder) }
    val micForVoice = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording(recorder, model) else model.error.value = "Microphone access is needed to record voice messages."
    }
    val micForCall = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        ChatRouteLambda2(model, 0)(granted)
    }
    // Spirit verification watches through the front camera: the intro shows until it has been seen
    // and the camera is allowed.
    val cameraPrefs = remember(context) { context.getSharedPreferences("spirit_camera", 0) }
    val spiritIntro = remember(model) { mutableStateOf(false) }
    val cameraForVerify = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            spiritIntro.value = false
            model.spiritDriver?.verify()
        }
    }
    val verify = ChatRouteSpiritVerify(model, context, cameraPrefs, spiritIntro)
    val workDir = context.cacheDir
    // The in-app camera: a taken photo is sent as the picked ones are.
    val takingPhoto = remember(model) { mutableStateOf(false) }
    val cameraForPhoto = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) takingPhoto.value = true else model.error.value = "Camera access is needed to take photos."
    }
    // The in-app video recorder (camera and microphone); a recorded clip is opened as a picked video is.
    val recordingVideo = remember(model) { mutableStateOf(false) }
    val cameraForVideo = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
        if (granted.values.all { it }) recordingVideo.value = true else model.error.value = "Camera and microphone access are needed to record videos."
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> ChatRouteLambda3(model, context, workDir, 0)(uri) }
    val videoPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri -> ChatRouteLambda3(model, context, workDir, 1)(uri) }
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument(), ChatRouteUriHandler(model, context, 2))
    // A protected photo opens its send options (v2's sheet where the contact takes protected media v2, which
    // takes a video too: its first 30 seconds, as the chat's own pick makes one, the sheet saying when it runs longer).
    val protectedPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.scope.launch {
            val overlong = withContext(Dispatchers.IO) { ChatRouteAttachmentLoader(context, uri, 0)() as Boolean }
            model.protectDraft({
                if (context.contentResolver.getType(uri)?.startsWith("video/") == true) VideoPrep.prepareForChat(context, uri, 0L, workDir).draft
                else ChatRouteAttachmentLoader(context, uri, 2)() as AttachmentDraft?
            }, { model.onProtectedCancel() }, overlong)
        }
    }
    // Both send panels: a changed copy of their options replaces them, Send sends, Cancel drops the draft.
    val protectedSend = TrimActions({ v: Any? ->
        model.state.update { it.copy(protectedSend = v as? ProtectedSendUi ?: it.protectedSend, protectedSendV2 = v as? ProtectedSendV2Ui ?: it.protectedSendV2) }
    }, { model.onProtectedSend() }, { model.onProtectedCancel() }, 0)
    // A confirmed save asks where to write the content (ChatRouteUriHandler id 0 writes it there).
    val toSave = model.saveRequest.collectAsState().value
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument(toSave?.mime ?: "application/octet-stream"), ChatRouteUriHandler(model, context, 0))
    LaunchedEffect(toSave) {
        if (toSave != null) {
            onLeavingApp()
            saver.launch(toSave.name ?: "attachment")
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun picker(launcher: ManagedActivityResultLauncher<*, *>, arity: Byte) =
        ChatRouteLambda33(model, onLeavingApp, launcher as ManagedActivityResultLauncher<Any, *>, arity)

    val openAttachment = { id: String ->
        model.messages.firstOrNull { it.id == id }?.attachment?.let { info ->
            model.scope.launch { model.showAttachment(id, info) }
        }
        Unit
    }

    val actions = ConversationActions(
        { text: String -> model.onDraftChange(text) },
        { model.onSend() },
        onBack,
        onOpenContact,
        { id: String -> model.onMessageOptions(id) },
        { model.onOptionsDismissed() },
        { id: String -> model.onReply(id) },
        { model.onCancelReply() },
        { id: String -> model.onDeleteRequested(id) },
        { id: String -> model.onLocalDeleteRequested(id) },
        { model.onDeleteConfirmed() },
        { model.onDeleteDismissed() },
        { model.onAttach() },
        { model.onAttachDismissed() },
        picker(photoPicker, 0),
        ChatRouteCameraAction(model, context, onLeavingApp, cameraForPhoto, takingPhoto),
        picker(filePicker, 1),
        { micForVoice.launch(Manifest.permission.RECORD_AUDIO) },
        ChatRouteRecordingAction(recorder, model),
        ChatRouteRecordingAction(model, recorder, 1),
        openAttachment,
        { model.onCloseViewer() },
        { model.onSaveRequested() },
        { model.onSaveConfirmed() },
        { model.onSaveDismissed() },
        { accept: Boolean -> model.onPrivacyRespond(accept) },
        { model.onPrivacyCancel() },
        { id: String -> model.onReveal(id) },
        {
            model.onMoreAccessDismissed()
            onLeavingApp()
            context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
        { model.onMoreAccessDismissed() },
        { allow: Boolean -> model.onHistoryRespond(allow) },
        { pin: String -> model.onChatPinChange(pin) },
        { model.onChatPinConfirm() },
        picker(protectedPicker, if (ui.protectedVideoAllowed) 3 else 0),
        { id: String -> model.onOpenProtected(id) },
        protectedSend,
        { micForCall.launch(Manifest.permission.RECORD_AUDIO) },
        picker(videoPicker, 2),
        ChatRouteCameraAction(model, onLeavingApp, cameraForVideo, context, recordingVideo),
        { model.onVideoSend() },
        { model.onVideoCancel() },
        { verify() },
        onSpiritRequest,
        onOpenPrivacy,
        protectedSend,
        onSpiritRecover,
        { on: Boolean -> model.onPrivacyRequest(on) },
        { model.onLockChat() },
        { model.onUnlockChat() },
        onOpenPrivacyPage,
        { model.onBlockRequested() },
        { model.onBlockConfirmed() },
        { model.onBlockDismissed() },
    )
    if (spiritIntro.value) {
        @Suppress("UNCHECKED_CAST")
        val onContinue = ChatRouteLambda15(cameraPrefs, context, model, onLeavingApp, cameraForVerify, spiritIntro, 0) as () -> Unit
        SpiritCameraIntroScreen(onContinue, { spiritIntro.value = false }, busy = false)
        return
    }
    if (takingPhoto.value) {
        val onPhoto = { jpeg: ByteArray, rotation: Int ->
            takingPhoto.value = false
            model.sendAttachment { PhotoPrep.fromCamera(rotation, jpeg) }
        }
        BackHandler { takingPhoto.value = false }
        AtomicFU.PhotoCameraScreen(onPhoto, { takingPhoto.value = false }, false, "Take a photo", currentComposer, 0, 0)
        return
    }
    if (recordingVideo.value) {
        @Suppress("UNCHECKED_CAST")
        Variant.Recorder(File(workDir, "recording.mp4"), ChatRouteLambda21(model, recordingVideo, context, workDir, 0) as (File) -> Unit, { recordingVideo.value = false })
        return
    }
    // A protected photo or video opens in its viewer: behind the v2 gate once Spirit Mode holds the
    // keys (a v1 item too once its opener is sealed to the vault), else under camera
    // watch (v1); closing it hides the chat's revealed message again.
    val protectedId = model.protectedViewer.collectAsState().value as String?
    if (protectedId != null) {
        val closed = `RoomDatabase$closeBarrier$1`(model, 23)
        val onClose = { closed.invoke(); Unit }
        val legacy = produceState<Boolean?>(null, protectedId) { value = model.chats.usesLegacyViewer(model.contactId, protectedId) }.value ?: return
        if (!legacy && keys != null) {
            ExceptionsHub.ProtectedV2ViewerRoute(model.chats, messenger, model.chats, keys, model.contactId, protectedId, model.scope, onLeavingApp, onClose, null, null, currentComposer, 0, 0, 0)
        } else {
            ProtectedViewerRoute(model.chats, model.contactId, protectedId, model.scope, onLeavingApp, onClose, currentComposer, 0)
        }
        return
    }
    // A chosen video opens in the trimmer; Use prepares the 30 seconds from the chosen start.
    val trim = model.videoTrim.collectAsState().value as TrimUi?
    if (trim != null) {
        BackHandler { model.onVideoCancel() }
        @Suppress("UNCHECKED_CAST")
        Variant.Trim(trim, TrimActions({ ms: Long -> model.onVideoTrimStart(ms) }, `RoomDatabase$closeBarrier$1`(model, 24) as () -> Unit, `RoomDatabase$closeBarrier$1`(model, 25) as () -> Unit, 0))
        return
    }
    // A received video plays full screen until it is closed.
    val video = model.videoPlayer.collectAsState().value
    if (video != null) {
        val onClose = ChatRouteViewModelAction(model, 3)
        Variant.Player(video.content.bytes, video.aspect, onClose, onClose)
        return
    }
    ConversationScreen(if (error != null) ui.copy(error = error) else ui, actions)
    // The driver asks for the PIN where Spirit's PIN epoch has ended (after a recovery): a right app
    // PIN starts it and verifies again, Cancel leaves the chat locked.
    val driver = model.spiritDriver ?: return
    val spiritPin = remember(model) { mutableStateOf("") }
    val spiritPinError = remember(model) { mutableStateOf<String?>(null) }
    if (driver.view.collectAsState().value.needPin) {
        SpiritConfirmOverlay("Enter your app PIN", "Then Spirit Mode verifies it's you.", "Confirm",
            `WebRtcAudioEngine$$ExternalSyntheticLambda6`(model.scope, spiritPin, session, driver, spiritPinError, 3), { driver._view.update { it.copy(needPin = false) } },
            confirmEnabled = spiritPin.value.length >= 6, extraContent = { ChatRouteLambda48(spiritPinError, spiritPin, 0)(this, currentComposer, 0) })
    }
}
