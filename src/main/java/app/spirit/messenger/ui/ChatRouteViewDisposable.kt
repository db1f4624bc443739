/*
 * Handles cleanup for many different Compose, navigation, media and camera objects through one
 * DisposableEffectResult. When dispose runs, it casts the stored object to the type that matches
 * classId. Visibility checks are suppressed so the code can read and write internal members of the
 * AndroidX libraries. Callers must pair each object with the right id, because a mismatch fails
 * with ClassCastException only at dispose time. Any id outside 0 through 14 is treated as a
 * CameraRecorder.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.spirit.messenger.ui

import android.media.MediaPlayer
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.animation.core.SeekableTransitionState
import androidx.compose.animation.core.TransitionInstance
import androidx.compose.foundation.lazy.layout.LazyLayoutItemContentFactory
import androidx.compose.foundation.lazy.layout.LazyLayoutPinnableItem
import androidx.compose.foundation.lazy.layout.LazyLayoutPrefetchState
import androidx.compose.foundation.text.contextmenu.internal.AndroidTextContextMenuToolbarProvider
import androidx.compose.foundation.text.contextmenu.provider.BasicTextContextMenuProvider
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.window.DialogWrapper
import androidx.compose.ui.window.PopupLayout
import androidx.navigation.compose.NavHostEventHandler
import app.spirit.messenger.staging.R
import kotlin.jvm.internal.Ref
import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

// classId selects which kind of disposal this instance performs on vmInlined.
internal class ChatRouteViewDisposable(
    private val vmInlined: Any,
    private val classId: Byte,
) : DisposableEffectResult {

    /**
     * The scope is discarded; only the object and its id are kept.
     */
    constructor(scope: DisposableEffectScope, vmInlined: Any, classId: Byte) : this(vmInlined, classId)

    override fun dispose() {
        val o = vmInlined
        when (classId.toInt()) {
            0 -> (o as ConversationViewModel).onHidden()
            1 -> {
                // The launcher is unregistered only if it was ever set; otherwise the helper is
                // called with a not-initialized message.
                val launcher = (o as ActivityResultLauncherHolder<*>).launcher
                if (launcher != null) {
                    launcher.unregister()
                } else {
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m("Launcher has not been initialized")
                }
            }
            2 -> (o as SeekableTransitionState<*>).snapshotStateObserver = null
            3 -> {
                val instance = o as TransitionInstance
                instance.onTransitionEnd()
                instance.transitionState.transitionRemoved()
            }
            4 -> (o as LazyLayoutItemContentFactory.CachedItemContent)._content = null
            5 -> {
                val state = o as LazyLayoutPrefetchState
                // The handle provider is marked closed before the state drops it, so any other
                // holder of that provider sees it as closed.
                val prefetchHandleProvider = state.prefetchHandleProvider
                if (prefetchHandleProvider != null) {
                    prefetchHandleProvider._isOpen = false
                }
                state.prefetchHandleProvider = null
            }
            6 -> {
                val item = o as LazyLayoutPinnableItem
                // The item is flagged disposed and its pin count zeroed first, so unpin runs with
                // no pins left outstanding.
                item.isDisposed = true
                item.pinsCount = 0
                item.unpin()
            }
            7 -> (o as TextFieldSelectionManager).hideSelectionToolbar()
            8 -> {
                val provider = o as AndroidTextContextMenuToolbarProvider
                val snapshotStateObserver = provider.snapshotStateObserver
                // Unsubscribes from snapshot apply notifications if subscribed and clears the
                // recorded reads. Then it finishes any open action mode and forgets it.
                val applyUnsubscribe = snapshotStateObserver.applyUnsubscribe
                if (applyUnsubscribe != null) {
                    applyUnsubscribe.dispose()
                }
                snapshotStateObserver.clear()
                val actionMode = provider.actionMode
                if (actionMode != null) {
                    actionMode.finish()
                }
                provider.actionMode = null
            }
            9 -> {
                val value = (o as BasicTextContextMenuProvider).session
                if (value != null) {
                    value.close()
                }
            }
            10 -> {
                val wrapper = o as DialogWrapper
                // The dialog is dismissed first, and the composition of its layout is disposed
                // afterwards.
                wrapper.dismiss()
                wrapper.dialogLayout.disposeComposition()
            }
            11 -> {
                val layout = o as PopupLayout
                layout.disposeComposition()
                // Clears the lifecycle-owner view tag and removes the popup view from the window
                // manager synchronously rather than on a later frame.
                layout.setTag(R.id.view_tree_lifecycle_owner, null)
                layout.windowManager.removeViewImmediate(layout)
            }
            12 -> (o as NavHostEventHandler).remove()
            13 -> {
                val player = o as MediaPlayer
                // As in the lifecycle-based disposal, stop and release are wrapped separately, so
                // a failing stop does not skip release.
                runCatching { player.stop() }
                runCatching { player.release() }
            }
            // The whole block is wrapped, so a wrong element type or a failing unbind is
            // swallowed; a null element skips unbinding.
            14 -> runCatching {
                val element = (o as Ref.ObjectRef<*>).element as ProcessCameraProvider?
                if (element != null) {
                    element.lifecycleCameraProvider.unbindAll()
                }
            }
            else -> {
                // Fallback for every other id: abandons the recorder, closes its camera, then
                // quits its thread with quitSafely, which lets messages that are already due be
                // handled before the looper stops.
                val recorder = o as CameraRecorder
                recorder.abandon()
                recorder.closeCamera()
                recorder.thread.quitSafely()
            }
        }
    }
}
