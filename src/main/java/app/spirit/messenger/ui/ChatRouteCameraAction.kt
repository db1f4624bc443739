/*
 * Runs one attach-menu camera choice as a plain no-argument callback. It always closes the attach
 * menu on the model first, then checks runtime permissions through the context. If the permissions
 * are granted, it sets the shared Boolean state or opens the video recorder with it. Otherwise it
 * calls `function` and hands the launcher a permission request. The launcher is stored untyped and
 * cast per branch, so classId 0 needs a single-permission launcher and every other id needs a
 * multiple-permissions launcher, or the launch fails at runtime.
 */
package app.spirit.messenger.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * Attach-menu Camera actions. Photo (0) is gated on CAMERA; the in-app video
 * recorder (1) is gated on CAMERA *and* RECORD_AUDIO. When a permission is
 * missing, `function` runs before the launcher asks for it.
 */
internal class ChatRouteCameraAction(
    private val model: ConversationViewModel,
    private val function: () -> Unit,
    private val launcher: ManagedActivityResultLauncher<*, *>,
    private val context: Context,
    private val state: MutableState<Boolean>,
    private val classId: Byte = 1,
) : () -> Unit {
    /**
     * This secondary constructor fixes classId to 0, the photo path, while the primary constructor
     * defaults to 1, the video-recorder path.
     */
    constructor(
        model: ConversationViewModel,
        context: Context,
        function: () -> Unit,
        launcher: ManagedActivityResultLauncher<*, *>,
        state: MutableState<Boolean>,
    ) : this(model, function, launcher, context, state, 0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (classId.toInt()) {
            0 -> {
                model.onAttachDismissed()
                val granted = context.checkSelfPermission(Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED
                if (granted) {
                    state.value = true
                } else {
                    function()
                    (launcher as ManagedActivityResultLauncher<String, *>).launch(Manifest.permission.CAMERA)
                }
            }

            else -> {
                model.onAttachDismissed()
                val needed = listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                // Only the missing permissions are requested. With CAMERA granted but RECORD_AUDIO
                // denied, the launcher gets a one-element array holding RECORD_AUDIO.
                val missing = needed.filter {
                    context.checkSelfPermission(it) !=
                        PackageManager.PERMISSION_GRANTED
                }
                if (missing.isEmpty()) {
                    state.value = true
                } else {
                    function()
                    (launcher as ManagedActivityResultLauncher<Array<String>, *>).launch(missing.toTypedArray())
                }
            }
        }
    }
}
