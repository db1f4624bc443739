/*
 * The avatar studio route. It draws AvatarStudioScreen from the view model's state and binds every
 * action of the screen: a back press first steps the wizard back (AvatarStudioBackHandler), a
 * selfie opens the front camera and an upload the system photo picker, whose result the model imports
 * (PinChooserLambda6 id 5), consent is recorded with the studio, the wizard's next, generate, use, refine and retry
 * steps are the model's bound references (RoomDatabase$closeBarrier$1 ids 12-20). onLeavingApp is
 * told before the picker (another activity) opens. It takes the calling form of compiled code
 * (composer and change flags); the composer is the ambient one.
 */
package app.spirit.messenger.ui

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.room.`RoomDatabase$closeBarrier$1`
import app.spirit.messenger.giveAvatarConsent
import app.spirit.ui.screens.profile.AvatarCandidateUi
import app.spirit.ui.screens.profile.AvatarSource
import app.spirit.ui.screens.profile.AvatarStep
import app.spirit.ui.screens.profile.AvatarStyleUi
import app.spirit.ui.screens.profile.AvatarStudioActions
import app.spirit.ui.screens.profile.AvatarStudioScreen
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun AvatarStudioRoute(model: AvatarStudioViewModel, onLeavingApp: () -> Unit, onBack: () -> Unit, composer: Composer, changed: Int) {
    val context = LocalContext.current
    val ui = model.state.collectAsState().value
    val back = remember(model, onBack) { AvatarStudioBackHandler(model, onBack, 0) }
    BackHandler(onBack = back)
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia(), PinChooserLambda6(model, context, 5) as (Any?) -> Unit)
    // A selfie comes from the front camera, shown in the studio's place; its picture goes through the same import as a picked one.
    val selfie = remember { mutableStateOf(false) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) selfie.value = true }
    val actions = remember(model, back, pick, cameraPermission, onLeavingApp) {
        // The hub's class implements the JVM's Function0 by its Java name, so the cast names it here.
        fun step(id: Int, name: String) =
            `RoomDatabase$closeBarrier$1`(0, model, AvatarStudioViewModel::class.java, name, "$name()V", 0, id.toByte()) as Any as () -> Unit
        AvatarStudioActions(
            back,
            { source: Any? ->
                val chosen = source as AvatarSource
                model.state.update { it.copy(source = chosen, error = null) }
                // A selfie starts from the camera, an upload from a photo on the phone.
                if (chosen == AvatarSource.Selfie) {
                    cameraPermission.launch(Manifest.permission.CAMERA)
                } else if (chosen != AvatarSource.None) {
                    onLeavingApp()
                    pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                } else model.state.update { it.copy(photo = null, step = AvatarStep.Style) }
            },
            { style: Any? -> model.state.update { it.copy(styleId = (style as AvatarStyleUi).id) } },
            { value: Any? -> model.onLikeness(value as Int) },
            { text: Any? -> model.state.update { it.copy(description = text as String) } },
            { phrase: Any? ->
                model.state.update { s -> s.copy(description = if (s.description.isBlank()) phrase as String else s.description.trimEnd() + ", " + phrase) }
            },
            { given: Any? ->
                model.state.update { it.copy(consent = given as Boolean) }
                if (given == true) model.scope.launch(block = giveAvatarConsent(model))
            },
            step(12, "onNext"),
            step(13, "onGenerate"),
            { option: Any? -> model.state.update { it.copy(selected = (option as AvatarCandidateUi).index) } },
            step(14, "onUse"),
            step(15, "onUseConfirmed"),
            step(16, "onUseDismissed"),
            step(17, "onRefine"),
            { chip: Any? -> model.state.update { it.copy(refineHint = chip as String) } },
            { hint: Any? -> model.state.update { it.copy(refineHint = hint as String) } },
            step(18, "onRefineSend"),
            step(19, "onGenerateAgain"),
            step(20, "onTryAgain"),
        )
    }
    key(selfie.value) {
        if (selfie.value) {
            val close = { selfie.value = false }
            BackHandler(onBack = close)
            AtomicFU.PhotoCameraScreen({ jpeg: ByteArray, rotation: Int -> close(); model.scope.launch { model.onImport { CameraPhotoLoader(jpeg, rotation, 0)() } } },
                close, true, "Take a selfie", composer as GapComposer, 0, 0)
        } else AvatarStudioScreen(ui, actions)
    }
}
