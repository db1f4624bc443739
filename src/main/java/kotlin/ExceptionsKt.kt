/*
 * Gathers static helpers in one companion: Compose routes and widgets for a pager, profile
 * pictures, a protected media viewer, a video surface, a basic layout and a PIN overlay, and
 * helpers for Bundles, streams, camera images, SQLite schema reads, slot-table traces, edge
 * effects, channel sends and length-prefixed records. The composables share one pattern. Each
 * opens a restart group and folds per-argument change bits into a dirty mask. It remembers
 * callbacks keyed on those bits, then registers a block that reruns it with the same arguments.
 * The only shared state is the volatile executor singleton; every other helper works only on its
 * arguments.
 */
package app.spirit.hubs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.YuvImage
import android.hardware.camera2.CaptureRequest
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcelable
import android.util.Log
import android.util.Size
import android.util.SizeF
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EdgeEffect
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.camera2.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.camera.core.ImageProcessingUtil
import androidx.camera.core.ImageProxy
import androidx.camera.core.ImageProxy.PlaneProxy
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.core.impl.utils.`ExifData$Builder$3`
import androidx.camera.core.impl.utils.ExifOutputStream
import androidx.camera.core.impl.utils.executor.HandlerScheduledExecutorService
import androidx.camera.core.internal.utils.ImageUtil
import androidx.collection.MutableObjectList
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.foundation.gestures.snapping.SnapFlingBehavior
import androidx.compose.foundation.gestures.snapping.SnapPosition
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.pager.DefaultPagerNestedScrollConnection
import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.foundation.pager.PageSize
import androidx.compose.foundation.pager.Pager
import androidx.compose.foundation.text.selection.`SimpleLayoutKt$SimpleLayout$1$1`
import androidx.compose.runtime.Composer
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.reference
import androidx.compose.runtime.CompositionContext
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.GapRememberObserverHolder
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.composer.gapbuffer.SlotReader
import androidx.compose.runtime.composer.gapbuffer.SlotWriter
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.tooling.ReaderTraceBuilder
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.foundation.Image
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.os.BundleCompat
import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import androidx.core.widget.EdgeEffectCompat
import androidx.datastore.core.`DataStoreImpl$data$1$1`
import androidx.datastore.core.DataStoreImplDataLambda
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwnerKt
import androidx.room.`RoomDatabase$closeBarrier$1`
import androidx.room.util.ForeignKeyWithSequence
import androidx.room.util.TableInfo
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import app.relay.crypto.PinLayer
import app.relay.storage.SpiritRecordException
import app.spirit.identity.ListingVideo
import app.spirit.messenger.followV2Changes
import app.spirit.messenger.pausePlayback
import app.spirit.messenger.data.AttachmentContent
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.`Messenger$$ExternalSyntheticLambda0`
import app.spirit.messenger.data.`Messenger$createInvite$2`
import app.spirit.messenger.data.ProtectedSource
import app.spirit.messenger.data.onRemove
import app.spirit.messenger.data.ProtectedV2Source
import app.spirit.messenger.protectedmedia.Interruption
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerController
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerRouteCloser
import app.spirit.messenger.protectedmedia.ProtectedV2ViewerRouteClock
import app.spirit.messenger.protectedmedia.`ProtectedV2ViewerRouteKt$ProtectedV2ViewerRoute$controller$1$5`
import app.spirit.messenger.spiritmode.KeyringPhoneKeys
import app.spirit.messenger.spiritmode.SpiritModeRuntime
import app.spirit.messenger.ui.ChatRouteLambda15
import app.spirit.messenger.ui.PinChooserLambda0
import app.spirit.messenger.ui.PinChooserLambda6
import app.spirit.messenger.ui.PhotoCameraScreen
import app.spirit.messenger.ui.ProfilePictureViewModel
import app.spirit.messenger.ui.`QrCodesKt$$ExternalSyntheticLambda4`
import app.spirit.messenger.ui.RecordVideo
import app.spirit.messenger.ui.SpiritAppLambda0
import app.spirit.messenger.ui.SpiritModeRoutesLambda43
import app.spirit.ui.components.SpiritConfirmOverlay
import app.spirit.ui.screens.conversation.PinField
import app.spirit.ui.components.SpiritPinOverlayLambda0
import app.spirit.ui.screens.profile.ProfilePictureScreen
import app.spirit.ui.screens.profile.ProfilePictureActions
import app.spirit.ui.screens.profile.ProfilePictureUi
import app.spirit.ui.screens.services.`MarketGridKt$$ExternalSyntheticLambda17`
import app.spirit.ui.screens.spiritmode.ProtectedV2Phase
import app.spirit.ui.screens.spiritmode.ProtectedV2ViewerUi
import app.spirit.ui.screens.spiritmode.ProtectedV2ViewerScreen
import app.spirit.ui.screens.spiritmode.SpiritCameraIntroScreen
import app.spirit.ui.screens.spiritmode.ProtectedViewerActions
import com.google.firebase.messaging.`FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0`
import com.google.zxing.Result
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.nio.ByteBuffer
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ScheduledExecutorService
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContract
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.math.max
import kotlinx.atomicfu.AtomicFU
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.InternalCoroutinesApi

abstract class ExceptionsHub {

    abstract fun clean(input: String, items: List<*>): List<*>

    companion object {
        // Created lazily by getInstance and then reused for the life of the process; @Volatile
        // lets a thread that reads it outside the lock see a fully built executor, and @JvmField
        // exposes it as a plain static field.
        @JvmField
        @Volatile
        var sInstance: HandlerScheduledExecutorService? = null

        // Resolves default arguments for a horizontal pager and hands everything to
        // AtomicFU.Pager_eLwUrMk. Each argument owns a three-bit slot in the change mask starting
        // at bit 1; in such a slot 4 means the composer saw a new value and 2 means it saw the
        // same one, while bit 0 is passed to shouldExecute on its own.
        @JvmStatic
        fun HorizontalPager__8jOkeI(
            state: DefaultPagerState,
            modifier: Modifier,
            contentPadding: PaddingValuesImpl,
            pageSize: PageSize.Fill,
            verticalAlignment: BiasAlignment.Vertical,
            flingBehavior: SnapFlingBehavior,
            userScrollEnabled: Boolean,
            key: Function1<*, *>?,
            pageNestedScrollConnection: NestedScrollConnection,
            snapPosition: SnapPosition.Start,
            overscrollEffect: AndroidEdgeEffectOverscrollEffect,
            pageContent: ComposableLambdaImpl,
            composer: GapComposer,
            changed: Int
        ) {
            // The integer is this group's fixed key; the endRestartGroup call at the end closes it
            // on both the running and the skipping path.
            composer.startRestartGroup(1860873769)
            // The composer compares only state and flingBehavior here. The other slots come from
            // the caller's changed bits or are pre-filled by the constant masks. Example: a new
            // state adds 4, the same state adds 2.
            val dirty = changed or (if (composer.changed(state)) 4 else 2) or 0x1b6d80 or
                (if (composer.changed(flingBehavior)) 8388608 else 4194304) or 0x36000000
            var scrollEnabled = userScrollEnabled
            val padding: PaddingValuesImpl
            val size: PageSize.Fill
            val alignment: BiasAlignment.Vertical
            val connection: NestedScrollConnection
            val position: SnapPosition.Start
            val overscroll: AndroidEdgeEffectOverscrollEffect
            // The masked value picks bit 0 plus the unchanged bit of each slot; it equals
            // 306783378 only when every slot reads unchanged and bit 0 is clear, and only then may
            // the composer skip the body and keep its earlier output.
            if (composer.shouldExecute(dirty and 1, (0x12492493 and dirty) != 306783378)) {
                composer.startDefaults()
                // Bit 0 of the caller's changed together with still valid defaults means the
                // defaults were resolved in an earlier pass, so the passed values are kept and the
                // rest of the defaults group is skipped.
                if ((changed and 1) != 0 && !composer.defaultsInvalid) {
                    composer.skipToGroupEnd()
                    padding = contentPadding
                    size = pageSize
                    alignment = verticalAlignment
                    connection = pageNestedScrollConnection
                    position = snapPosition
                    overscroll = overscrollEffect
                } else {
                    // In this branch the caller's contentPadding, pageSize, verticalAlignment,
                    // pageNestedScrollConnection, snapPosition and overscrollEffect are all
                    // replaced, and userScrollEnabled is set to true further down.
                    padding = PaddingValuesImpl()
                    alignment = Alignment.Companion.CenterVertically as BiasAlignment.Vertical
                    val stateFlags = (dirty and 0xe) or 0x1b0
                    val direction = composer.consume(LocalLayoutDirection) as LayoutDirection
                    // Decides whether state counts as changed for the remembered connection. If
                    // state is new, bits 1-3 hold 4, and (4 and 6) == 4 gives true. If unchanged,
                    // they hold 2: 2 xor 6 is 4, not above 4, and (2 and 6) is 2, so false. An
                    // uncertain 0 gives 0 xor 6 = 6 > 4, so the composer is asked directly.
                    val stateChanged =
                        ((stateFlags and 0xe) xor 6) > 4 && composer.changed(state) || (stateFlags and 6) == 4
                    // The connection depends on both state and layout direction, so switching
                    // between left-to-right and right-to-left also rebuilds it.
                    val invalid = composer.changed(direction.ordinal) or stateChanged
                    var remembered = composer.rememberedValue()
                    // Composer.Empty marks a slot never written before, so the connection is built
                    // on first composition or when its inputs change, and otherwise the same
                    // instance survives recompositions.
                    if (invalid || remembered === Composer.Empty) {
                        remembered = DefaultPagerNestedScrollConnection(state, direction)
                        composer.updateRememberedValue(remembered)
                    }
                    connection = remembered as DefaultPagerNestedScrollConnection
                    overscroll = rememberOverscrollEffect(composer)
                    size = PageSize.Fill
                    position = SnapPosition.Start
                    scrollEnabled = true
                }
                // endDefaults must pair with startDefaults before any other group is opened,
                // whichever branch ran.
                composer.endDefaults()
                // The flags repack dirty bits for Pager_eLwUrMk: state's bits 1-3 shifted left by
                // 3 land in 0x70 (a new state's 4 becomes 32), and bits 22-24 shifted right by 6
                // land in 0x70000 (8388608 becomes 131072); the constants fill the slots of values
                // resolved above.
                Pager(
                    modifier, state, padding, flingBehavior, scrollEnabled, overscroll, size, connection, key,
                    alignment, position, pageContent, composer,
                    ((dirty shr 6) and 0x70000) or ((dirty shl 3) and 0x70) or 0x6d86 or 0x36180000,
                    1797510
                )
            } else {
                // Skipping keeps the earlier output; the passed values are copied only so the
                // restart block below can be built from them.
                composer.skipToGroupEnd()
                padding = contentPadding
                size = pageSize
                alignment = verticalAlignment
                connection = pageNestedScrollConnection
                position = snapPosition
                overscroll = overscrollEffect
            }
            // A null scope means nothing read in this group can invalidate it, so no restart block
            // is registered.
            val recomposeScope = composer.endRestartGroup()
            if (recomposeScope != null) {
                // When the scope is invalidated, this block runs the composable again with these
                // values and the caller's original changed bits.
                recomposeScope.block = { c, _ ->
                    HorizontalPager__8jOkeI(
                        state, modifier, padding, size, alignment, flingBehavior, scrollEnabled, key, connection,
                        position, overscroll, pageContent, c as GapComposer, changed or 1
                    )
                }
            }
        }

        // Shows the profile-picture screen, or a full-screen photo camera in its place while
        // cameraOpen is true. Gallery, camera and remove actions are remembered callbacks keyed on
        // what they capture, so their identities stay stable across recompositions until one of
        // those inputs changes.
        @JvmStatic
        fun ProfilePictureRoute(
            model: ProfilePictureViewModel,
            onPick: Function0<*>,
            onEdit: Function0<*>,
            onBack: Function0<*>,
            composer: GapComposer,
            changed: Int
        ) {
            composer.startRestartGroup(1772003883)
            // One slot per argument: model 4 or 2, onPick 32 or 16, onEdit 256 or 128, onBack 2048
            // or 1024, the larger value meaning a different instance.
            val dirty = changed or (if (composer.changedInstance(model)) 4 else 2) or
                (if (composer.changedInstance(onPick)) 32 else 16) or
                (if (composer.changedInstance(onEdit)) 256 else 128) or
                (if (composer.changedInstance(onBack)) 2048 else 1024)
            // 0x493 picks bit 0 and each argument's unchanged bit; a result of 1170 means all four
            // arguments are the same instances and bit 0 is clear, the only case in which the body
            // may be skipped.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x493) != 1170)) {
                val context = composer.consume(LocalContext) as Context
                // Collecting model.state ties this group to the flow, so each new state value
                // recomposes the route.
                val state = Updater.collectAsState(model.state, composer)
                val empty = Composer.Empty
                // cameraOpen is created once and never rekeyed; the callbacks below capture the
                // state object rather than its value, so they always see the current flag.
                var cameraOpenValue = composer.rememberedValue()
                if (cameraOpenValue === empty) {
                    cameraOpenValue = Updater.`mutableStateOf$default`(false)
                    composer.updateRememberedValue(cameraOpenValue)
                }
                val cameraOpen = cameraOpenValue as MutableState<*>
                val pickContract = RecordVideo(4.toByte())
                val pickInvalid = composer.changedInstance(model) or composer.changedInstance(context)
                // The pick callback captures model and context, so it is rebuilt when either
                // instance changes, and the launcher then uses the new callback.
                var onPicked = composer.rememberedValue()
                if (pickInvalid || onPicked === empty) {
                    onPicked = PinChooserLambda6(model, context, 11.toByte())
                    composer.updateRememberedValue(onPicked)
                }
                val pickLauncher =
                    rememberLauncherForActivityResult(pickContract as ActivityResultContract<Any?, Any?>, onPicked as (Any?) -> Unit)
                val permissionContract = RecordVideo(6.toByte())
                // This callback captures only the remembered cameraOpen, whose identity never
                // changes, so it is built once.
                var onPermission = composer.rememberedValue()
                if (onPermission === empty) {
                    onPermission = { granted: Any? -> if (granted == true) (cameraOpen as MutableState<Any?>).value = true }
                    composer.updateRememberedValue(onPermission)
                }
                val permissionLauncher = rememberLauncherForActivityResult(permissionContract as ActivityResultContract<Any?, Any?>, onPermission as (Any?) -> Unit)
                // While the flag is true the whole route is replaced by the camera and the
                // function returns from inside this branch.
                if (cameraOpen.value as Boolean) {
                    // Each branch opens a replace group with its own key, so switching between
                    // camera and screen drops the slots remembered by the other branch.
                    composer.startReplaceGroup(325302348)
                    var onCloseCamera = composer.rememberedValue()
                    if (onCloseCamera === empty) {
                        onCloseCamera = SpiritAppLambda0(cameraOpen as MutableState<Any?>, 15.toByte())
                        composer.updateRememberedValue(onCloseCamera)
                    }
                    // In this branch the back handler gets the callback built from cameraOpen, not
                    // onBack.
                    BackHandler(onBack = onCloseCamera as () -> Unit)
                    val modelChanged = composer.changedInstance(model)
                    var onCaptured = composer.rememberedValue()
                    // onCaptured captures model as well as cameraOpen, so a new model instance
                    // rebuilds it.
                    if (modelChanged || onCaptured === empty) {
                        onCaptured = `Messenger$$ExternalSyntheticLambda0`(model, cameraOpen, 27.toByte())
                        composer.updateRememberedValue(onCaptured)
                    }
                    val onPhoto = onCaptured as Function2<*, *, *>
                    var onDismiss = composer.rememberedValue()
                    if (onDismiss === empty) {
                        onDismiss = SpiritAppLambda0(cameraOpen as MutableState<Any?>, 16.toByte())
                        composer.updateRememberedValue(onDismiss)
                    }
                    AtomicFU.PhotoCameraScreen(onPhoto, onDismiss as Function0<*>, true, "Take a photo", composer, 3504, 0)
                    // The replace group and then the restart group are closed before the early
                    // return; leaving either open would unbalance the composer's group stack.
                    composer.end(false)
                    val recomposeScope = composer.endRestartGroup()
                    if (recomposeScope != null) {
                        // Same arguments as the block registered at the end of the function; only
                        // the trailing byte differs, 0 here and 1 there.
                        recomposeScope.block = { c, _ -> ProfilePictureRoute(model, onPick, onEdit, onBack, c as GapComposer, changed or 1) }
                    }
                    return
                }
                // The screen branch opens and closes an empty replace group under another key, so
                // moving from camera back to screen discards the camera branch's slots.
                composer.startReplaceGroup(323430103)
                composer.end(false)
                // (dirty shr 6) and 0x70 moves onBack's bits 10-12 down to bits 4-6, the slot of
                // BackHandler's second argument: a new onBack's 2048 becomes 32, the same one's
                // 1024 becomes 16.
                BackHandler(onBack = onBack as () -> Unit)
                val ui = state.value as ProfilePictureUi
                // pickFlags equal to 32 means onPick is a new instance, which invalidates every
                // callback that captures it.
                val pickFlags = dirty and 0x70
                val galleryInvalid = (pickFlags == 32) or composer.changedInstance(pickLauncher)
                var onGallery = composer.rememberedValue()
                if (galleryInvalid || onGallery === empty) {
                    onGallery = {
                        // The app is told before the picker (another activity) opens.
                        (onPick as () -> Unit)()
                        pickLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    composer.updateRememberedValue(onGallery)
                }
                val onGalleryAction = onGallery as Function0<*>
                // The camera callback captures context, onPick, permissionLauncher and cameraOpen;
                // any change among the first three rebuilds it, while cameraOpen keeps its
                // identity.
                val cameraInvalid = composer.changedInstance(context) or (pickFlags == 32) or
                    composer.changedInstance(permissionLauncher)
                var onCamera = composer.rememberedValue()
                if (cameraInvalid || onCamera === empty) {
                    val cameraAction = {
                        // With the camera permission the camera opens at once; otherwise it is asked
                        // for (the permission result opens the camera).
                        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            (cameraOpen as MutableState<Any?>).value = true
                        } else {
                            (onPick as () -> Unit)()
                            permissionLauncher.launch(Manifest.permission.CAMERA)
                        }
                    }
                    composer.updateRememberedValue(cameraAction)
                    onCamera = cameraAction
                }
                val onCameraAction = onCamera as Function0<*>
                val removeInvalid = composer.changedInstance(model)
                var onRemove = composer.rememberedValue()
                if (removeInvalid || onRemove === empty) {
                    // A reference bound to model's onRemove, built with arity 0 and the JVM
                    // signature onRemove()V; it is rebuilt only for a new model instance.
                    val removeReference = model::onRemove
                    composer.updateRememberedValue(removeReference)
                    onRemove = removeReference
                }
                val onRemoveAction = onRemove as FunctionReferenceImpl as Function0<*>
                // The callbacks are bundled into one ProfilePictureActions in the order onBack,
                // gallery, camera, onEdit, remove.
                ProfilePictureScreen(
                    ui,
                    ProfilePictureActions(
                        onBack as Function0<Unit>, onGalleryAction as Function0<Unit>, onCameraAction as Function0<Unit>,
                        onEdit as Function0<Unit>, onRemoveAction as Function0<Unit>, 0.toByte()
                    )
                )
            } else {
                // Reached only when all four arguments are unchanged and bit 0 is clear, so the
                // earlier output stays.
                composer.skipToGroupEnd()
            }
            val recomposeScope = composer.endRestartGroup() ?: return
            recomposeScope.block = { c, _ -> ProfilePictureRoute(model, onPick, onEdit, onBack, c as GapComposer, changed or 1) }
        }

        // Drives a protected media viewer around a ProtectedV2ViewerController. While showIntro is
        // true it shows a camera intro screen; otherwise it shows the viewer with verify, close,
        // secondary and save actions. Effects are keyed on the controller, which is rebuilt only
        // when peerId changes.
        @JvmStatic
        fun ProtectedV2ViewerRoute(
            source: ProtectedV2Source,
            messenger: Messenger?,
            protectedSource: ProtectedSource?,
            keys: KeyringPhoneKeys,
            messageId: String,
            peerId: String,
            coroutineScope: CoroutineScope,
            onExternalActivity: Function0<*>,
            onClose: Function0<*>,
            onSecondary: Function0<*>?,
            sessionTag: String?,
            composer: GapComposer,
            changed: Int,
            changedExtra: Int,
            defaults: Int
        ) {
            composer.startRestartGroup(-379495889)
            // A slot the caller already filled is used as is; only an empty slot, bits 0, makes
            // the composer compare the argument.
            var dirty = changed
            if ((changed and 6) == 0) {
                // For source, messenger, protectedSource and keys, the slot's top bit (8, 0x40,
                // 0x200, 0x1000) selects an identity check through changedInstance instead of
                // changed.
                val sourceChanged =
                    if ((changed and 8) == 0) composer.changed(source) else composer.changedInstance(source)
                dirty = (if (sourceChanged) 4 else 2) or changed
            }
            if ((changed and 0x30) == 0) {
                val messengerChanged =
                    if ((changed and 0x40) == 0) composer.changed(messenger) else composer.changedInstance(messenger)
                dirty = dirty or (if (messengerChanged) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                val protectedChanged = if ((changed and 0x200) == 0) composer.changed(protectedSource)
                else composer.changedInstance(protectedSource)
                dirty = dirty or (if (protectedChanged) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                val keysChanged =
                    if ((changed and 0x1000) == 0) composer.changed(keys) else composer.changedInstance(keys)
                dirty = dirty or (if (keysChanged) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (composer.changed(messageId)) 16384 else 8192)
            }
            if ((changed and 0x30000) == 0) {
                dirty = dirty or (if (composer.changed(peerId)) 131072 else 65536)
            }
            if ((changed and 0x180000) == 0) {
                dirty = dirty or (if (composer.changedInstance(coroutineScope)) 1048576 else 524288)
            }
            if ((changed and 0xc00000) == 0) {
                dirty = dirty or (if (composer.changedInstance(onExternalActivity)) 8388608 else 4194304)
            }
            if ((changed and 0x6000000) == 0) {
                dirty = dirty or (if (composer.changedInstance(onClose)) 67108864 else 33554432)
            }
            if ((changed and 0x30000000) == 0) {
                dirty = dirty or (if (composer.changedInstance(onSecondary)) 536870912 else 268435456)
            }
            // sessionTag is the eleventh argument: ten slots plus bit 0 already fill 31 bits of
            // changed, so its change bits live in changedExtra and its default flag is bit 10,
            // 0x400, of defaults.
            val tagDefault = defaults and 0x400
            var tag = sessionTag
            // With the default in use dirtyExtra is 6, whose low bits (6 and 3 == 2) read as
            // unchanged, and tag becomes null inside the body.
            val dirtyExtra = if (tagDefault != 0) {
                6
            } else if ((changedExtra and 6) == 0) {
                changedExtra or (if (composer.changed(sessionTag)) 4 else 2)
            } else {
                changedExtra
            }
            // The body may be skipped only when all ten slots in dirty and sessionTag's slot in
            // dirtyExtra read unchanged and bit 0 is clear.
            if (composer.shouldExecute(dirty and 1, (dirty and 0x12492493) != 306783378 || (dirtyExtra and 3) != 2)) {
                if (tagDefault != 0) {
                    tag = null
                }
                // Context and lifecycle owner come from composition locals; a new owner rebuilds
                // the lifecycle observer further down.
                val context = composer.consume(LocalContext) as Context
                val owner = composer.consume(LocalLifecycleOwnerKt.LocalLifecycleOwner) as LifecycleOwner
                val empty = Composer.Empty
                var preferencesValue = composer.rememberedValue()
                // The preferences are fetched once per composition.
                if (preferencesValue === empty) {
                    preferencesValue = context.getSharedPreferences("spirit_camera", Context.MODE_PRIVATE)
                    composer.updateRememberedValue(preferencesValue)
                }
                val preferences = preferencesValue as SharedPreferences
                var showIntroValue = composer.rememberedValue()
                if (showIntroValue === empty) {
                    // The intro starts visible when intro_seen is not stored as true or camera
                    // permission is not granted. It is computed once, and later changes go through
                    // the showIntro state.
                    showIntroValue = Updater.`mutableStateOf$default`(
                        !preferences.getBoolean("intro_seen", false) ||
                            context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                    )
                    composer.updateRememberedValue(showIntroValue)
                }
                val showIntro = showIntroValue as MutableState<*>
                var busyValue = composer.rememberedValue()
                // busy starts false and is read to set the intro screen's busy flag; the
                // permission callback receives the state object itself.
                if (busyValue === empty) {
                    busyValue = Updater.`mutableStateOf$default`(false)
                    composer.updateRememberedValue(busyValue)
                }
                val busy = busyValue as MutableState<*>
                // Only a new peerId ((dirty and 0x70000) == 131072) rebuilds the controller; a
                // changed source, messageId, keys, messenger, protectedSource, coroutineScope or
                // sessionTag does not reach a controller that already exists.
                val peerChanged = (dirty and 0x70000) == 131072
                var controllerValue = composer.rememberedValue()
                if (peerChanged || controllerValue === empty) {
                    // The authenticator and sessions are read from SpiritModeRuntime at the moment
                    // the controller is built and are not refreshed afterwards.
                    val authenticator = SpiritModeRuntime.authenticator(context)
                    val sessions = SpiritModeRuntime.sessions
                    val activityCheck = SpiritModeRoutesLambda43(context, owner, 1.toByte()) as () -> Result?
                    val controllerHook = ProtectedV2ViewerRouteClock
                    val chooserHook = PinChooserLambda0(3.toByte()) as (ByteArray) -> ImageBitmap?
                    val messengerCall = `Messenger$createInvite$2`(messenger, null, 11.toByte())
                    val sourceCall = `ProtectedV2ViewerRouteKt$ProtectedV2ViewerRoute$controller$1$5`(
                        protectedSource, messageId, peerId, null
                    )
                    val created = ProtectedV2ViewerController(
                        source, messageId, peerId, keys, authenticator, sessions, activityCheck, coroutineScope,
                        chooserHook, messengerCall, sourceCall, tag
                    )
                    composer.updateRememberedValue(created)
                    controllerValue = created
                }
                val controller = controllerValue as ProtectedV2ViewerController
                // Three flows of the controller are collected, so a new value in any of them
                // recomposes this route.
                val uiState = Updater.collectAsState(controller.state, composer)
                val image = Updater.collectAsState(controller.image, composer)
                val video = Updater.collectAsState(controller.video, composer)
                val createDocument = ActivityResultContracts.CreateDocument("*/*")
                val documentInvalid = composer.changedInstance(controller) or composer.changedInstance(context)
                var onDocument = composer.rememberedValue()
                if (documentInvalid || onDocument === empty) {
                    onDocument = PinChooserLambda6(controller, context, 3.toByte())
                    composer.updateRememberedValue(onDocument)
                }
                val saveLauncher =
                    rememberLauncherForActivityResult(createDocument as ActivityResultContract<Any?, Any?>, onDocument as (Any?) -> Unit)
                val saveRequest = Updater.collectAsState(controller.saveRequest, composer)
                val request = saveRequest.value as AttachmentContent?
                val requestChanged = composer.changed(saveRequest)
                // launchFlags holds onExternalActivity's slot; 8388608 there means a new
                // onExternalActivity.
                val launchFlags = dirty and 0x1c00000
                val requestInvalid =
                    requestChanged or (launchFlags == 8388608) or composer.changedInstance(saveLauncher)
                var onRequest = composer.rememberedValue()
                if (requestInvalid || onRequest === empty) {
                    val requestEffect: suspend CoroutineScope.() -> Unit = {
                        // A pending save opens the system's save dialog, another activity, so the app
                        // is told first; the document is offered under the content's name.
                        val pending = saveRequest.value as AttachmentContent?
                        if (pending != null) {
                            (onExternalActivity as () -> Unit)()
                            saveLauncher.launch(pending.name ?: "")
                        }
                    }
                    composer.updateRememberedValue(requestEffect)
                    onRequest = requestEffect
                }
                // Keyed on the current request value, so each new save request, including a change
                // to or from null, cancels the running effect and starts the block again.
                Updater.LaunchedEffect(composer, request, onRequest as Function2<*, *, *>)
                val permissionContract = RecordVideo(6.toByte())
                // The permission callback depends on controller alone; showIntro and busy are
                // remembered states whose identities never change.
                val permissionInvalid = composer.changedInstance(controller)
                var onPermission = composer.rememberedValue()
                if (permissionInvalid || onPermission === empty) {
                    onPermission = { granted: Any? ->
                        // Granted: the intro goes and the viewer starts, as the intro's continue does
                        // with the permission already held; refused: the intro stays, ready again.
                        if (granted == true) {
                            (showIntro as MutableState<Any?>).value = false
                            controller.scope.launch { controller.start() }
                        } else {
                            (busy as MutableState<Any?>).value = false
                        }
                    }
                    composer.updateRememberedValue(onPermission)
                }
                val permissionLauncher = rememberLauncherForActivityResult(permissionContract as ActivityResultContract<Any?, Any?>, onPermission as (Any?) -> Unit)
                val introEffectInvalid = composer.changedInstance(controller)
                var introEffect = composer.rememberedValue()
                if (introEffectInvalid || introEffect === empty) {
                    introEffect = DataStoreImplDataLambda(controller, showIntro, null, 20.toByte())
                    composer.updateRememberedValue(introEffect)
                }
                // The intro, source and controller effects are all keyed on controller, so they
                // start on first composition and restart only when the controller is rebuilt.
                Updater.LaunchedEffect(composer, controller, introEffect as Function2<*, *, *>)
                // Rebuilt when protectedSource's slot shows a change (256 in bits 7-9), or, when
                // bit 0x200 asks for identity checks, when changedInstance reports a new instance,
                // or when controller changes.
                val sourceEffectInvalid = ((dirty and 0x380) == 256 ||
                    (dirty and 0x200) != 0 && composer.changedInstance(protectedSource)) or
                    composer.changedInstance(controller)
                var sourceEffect = composer.rememberedValue()
                if (sourceEffectInvalid || sourceEffect === empty) {
                    sourceEffect = followV2Changes(protectedSource, controller)
                    composer.updateRememberedValue(sourceEffect)
                }
                Updater.LaunchedEffect(composer, controller, sourceEffect as Function2<*, *, *>)
                val controllerEffectInvalid = composer.changedInstance(controller)
                var controllerEffect = composer.rememberedValue()
                if (controllerEffectInvalid || controllerEffect === empty) {
                    controllerEffect = `DataStoreImpl$data$1$1`(controller, null, 27.toByte())
                    composer.updateRememberedValue(controllerEffect)
                }
                Updater.LaunchedEffect(composer, controller, controllerEffect as Function2<*, *, *>)
                val observerInvalid = composer.changedInstance(controller) or composer.changedInstance(owner) or
                    composer.changedInstance(context)
                var observer = composer.rememberedValue()
                if (observerInvalid || observer === empty) {
                    observer = `QrCodesKt$$ExternalSyntheticLambda4`(owner, context, controller, 19.toByte())
                    composer.updateRememberedValue(observer)
                }
                // Keyed on owner and controller: a new lifecycle owner or controller disposes the
                // previous observer before the callback runs again.
                Updater.DisposableEffect(owner, controller, observer as Function1<*, *>, composer)
                val controllerChanged = composer.changedInstance(controller)
                val closeFlags = 0xe000000 and dirty
                // closeFlags equal to 67108864 means a new onClose, which rebuilds every callback
                // that captures it.
                val backInvalid = controllerChanged or (closeFlags == 67108864)
                var onBackValue = composer.rememberedValue()
                if (backInvalid || onBackValue === empty) {
                    onBackValue = ProtectedV2ViewerRouteCloser(controller, onClose as () -> Unit, 1.toByte())
                    composer.updateRememberedValue(onBackValue)
                }
                val onBackAction = onBackValue as Function0<*>
                // Installed before the branch, so the same back handler serves the intro screen
                // and the viewer.
                BackHandler(onBack = onBackAction as () -> Unit)
                // The intro replaces the viewer entirely and returns early after closing its
                // replace group and the restart group.
                if (showIntro.value as Boolean) {
                    composer.startReplaceGroup(-1203764172)
                    // onContinue captures preferences, context, controller, onExternalActivity,
                    // permissionLauncher and showIntro; all but showIntro can invalidate it.
                    val continueInvalid = composer.changedInstance(preferences) or composer.changedInstance(context) or
                        composer.changedInstance(controller) or (launchFlags == 8388608) or
                        composer.changedInstance(permissionLauncher)
                    var onContinue = composer.rememberedValue()
                    if (continueInvalid || onContinue === empty) {
                        onContinue = ChatRouteLambda15(
                            preferences, context, controller, onExternalActivity, permissionLauncher, showIntro,
                            3.toByte()
                        )
                        composer.updateRememberedValue(onContinue)
                    }
                    val onContinueAction = onContinue as Function0<*>
                    val cancelInvalid = composer.changedInstance(controller) or (closeFlags == 67108864)
                    var onCancel = composer.rememberedValue()
                    if (cancelInvalid || onCancel === empty) {
                        onCancel = ProtectedV2ViewerRouteCloser(controller, onClose as () -> Unit, 0.toByte())
                        composer.updateRememberedValue(onCancel)
                    }
                    // busy.value is read here, so a change of busy recomposes this branch and
                    // reaches the intro screen.
                    SpiritCameraIntroScreen(
                        onContinueAction as () -> Unit, onCancel as () -> Unit,
                        busy = busy.value as Boolean
                    )
                    composer.end(false)
                    val recomposeScope = composer.endRestartGroup()
                    if (recomposeScope != null) {
                        recomposeScope.block = { c, _ ->
                            ProtectedV2ViewerRoute(
                                source, messenger, protectedSource, keys, messageId, peerId, coroutineScope,
                                onExternalActivity, onClose, onSecondary, tag, c as GapComposer, changed or 1, changedExtra, defaults
                            )
                        }
                    }
                    return
                }
                // The viewer branch opens and closes an empty replace group under another key, so
                // moving from intro to viewer drops the intro branch's remembered slots.
                composer.startReplaceGroup(-1210731949)
                composer.end(false)
                val ui = uiState.value as ProtectedV2ViewerUi
                val verifyInvalid = composer.changedInstance(controller)
                var onVerifyValue = composer.rememberedValue()
                if (verifyInvalid || onVerifyValue === empty) {
                    // A reference bound to controller's verify with arity 0 and signature
                    // verify()V; the save, save-confirmed and save-dismissed actions below are
                    // built the same way.
                    val verifyReference = `RoomDatabase$closeBarrier$1`(
                        0, controller, ProtectedV2ViewerController::class.java, "verify", "verify()V", 0, 7.toByte()
                    )
                    composer.updateRememberedValue(verifyReference)
                    onVerifyValue = verifyReference
                }
                val onVerify = onVerifyValue as FunctionReferenceImpl as Function0<*>
                val closeInvalid = composer.changedInstance(controller) or (closeFlags == 67108864)
                var onCloseValue = composer.rememberedValue()
                if (closeInvalid || onCloseValue === empty) {
                    // Same class as the intro's cancel callback, built with trailing byte 1
                    // instead of 0.
                    onCloseValue = ProtectedV2ViewerRouteCloser(controller, onClose as () -> Unit, 1.toByte())
                    composer.updateRememberedValue(onCloseValue)
                }
                val onCloseAction = onCloseValue as Function0<*>
                // (dirty and 0x70000000) == 536870912 means a new onSecondary, which may also be
                // null.
                val secondaryInvalid = (closeFlags == 67108864) or composer.changedInstance(controller) or
                    ((dirty and 0x70000000) == 536870912)
                var onSecondaryValue = composer.rememberedValue()
                if (secondaryInvalid || onSecondaryValue === empty) {
                    onSecondaryValue = {
                        // The secondary action (recovery) leaves the viewer first, then runs.
                        `ProtectedV2ViewerRoute$close`(controller, onClose)
                        (onSecondary as (() -> Unit)?)?.invoke()
                    }
                    composer.updateRememberedValue(onSecondaryValue)
                }
                val onSecondaryAction = onSecondaryValue as Function0<*>
                val saveInvalid = composer.changedInstance(controller)
                var onSaveValue = composer.rememberedValue()
                if (saveInvalid || onSaveValue === empty) {
                    val saveReference = `RoomDatabase$closeBarrier$1`(
                        0, controller, ProtectedV2ViewerController::class.java, "onSave", "onSave()V", 0, 8.toByte()
                    )
                    composer.updateRememberedValue(saveReference)
                    onSaveValue = saveReference
                }
                val onSave = onSaveValue as FunctionReferenceImpl as Function0<*>
                val confirmedInvalid = composer.changedInstance(controller)
                var onConfirmedValue = composer.rememberedValue()
                if (confirmedInvalid || onConfirmedValue === empty) {
                    val confirmedReference = `RoomDatabase$closeBarrier$1`(
                        0, controller, ProtectedV2ViewerController::class.java, "onSaveConfirmed",
                        "onSaveConfirmed()V", 0, 9.toByte()
                    )
                    composer.updateRememberedValue(confirmedReference)
                    onConfirmedValue = confirmedReference
                }
                val onSaveConfirmed = onConfirmedValue as FunctionReferenceImpl as Function0<*>
                val dismissedInvalid = composer.changedInstance(controller)
                var onDismissedValue = composer.rememberedValue()
                if (dismissedInvalid || onDismissedValue === empty) {
                    val dismissedReference = `RoomDatabase$closeBarrier$1`(
                        0, controller, ProtectedV2ViewerController::class.java, "onSaveDismissed",
                        "onSaveDismissed()V", 0, 10.toByte()
                    )
                    composer.updateRememberedValue(dismissedReference)
                    onDismissedValue = dismissedReference
                }
                val onSaveDismissed = onDismissedValue as FunctionReferenceImpl as Function0<*>
                // Actions go to the screen as one ProtectedViewerActions in the order verify, close,
                // secondary, save, save confirmed, save dismissed. The content lambda gets the
                // video, image and uiState holders rather than their values, so it reads them
                // itself, and 3072 fills the slot of that fourth argument.
                ProtectedV2ViewerScreen(
                    ui,
                    ProtectedViewerActions(
                        onVerify as () -> Unit, onCloseAction as () -> Unit, onSecondaryAction as () -> Unit,
                        onSave as () -> Unit, onSaveConfirmed as () -> Unit, onSaveDismissed as () -> Unit
                    ),
                    content = {
                        // The opened media: the video on its surface (playing while visible), else the
                        // decoded photo.
                        val bytes = video.value as ByteArray?
                        val bitmap = image.value as ImageBitmap?
                        if (bytes != null) {
                            val playing = (uiState.value as ProtectedV2ViewerUi).phase == ProtectedV2Phase.Visible
                            ProtectedVideoSurface(bytes, playing, currentComposer, 0)
                        } else if (bitmap != null) {
                            Image(bitmap, null, Modifier.fillMaxSize(), ContentScale.Fit)
                        }
                    }
                )
            } else {
                composer.skipToGroupEnd()
            }
            // Registered on the viewer path with trailing byte 0; the intro path registers the
            // same arguments with byte 1.
            val recomposeScope = composer.endRestartGroup() ?: return
            recomposeScope.block = { c, _ ->
                ProtectedV2ViewerRoute(
                    source, messenger, protectedSource, keys, messageId, peerId, coroutineScope, onExternalActivity,
                    onClose, onSecondary, tag, c as GapComposer, changed or 1, changedExtra, defaults
                )
            }
        }

        // When the controller has not ended and has a gate, the gate is told of a ManualClose at
        // the controller's clock time and the outcome is applied, all before shutDown. onClose
        // runs in every case, including for a controller that has already ended.
        @JvmStatic
        fun `ProtectedV2ViewerRoute$close`(controller: ProtectedV2ViewerController, onClose: Function0<*>) {
            if (!controller.ended) {
                val gate = controller.gate
                if (gate != null) {
                    // The clock result is read through Number, so any boxed numeric type converts
                    // to Long.
                    val now = (controller.clock.invoke() as Number).toLong()
                    controller.apply(gate.onInterruption(Interruption.ManualClose, now))
                }
                controller.shutDown()
            }
            onClose.invoke()
        }

        // Plays a video byte array through a MediaPlayer hosted in an Android view that fills the
        // available size. A new array yields a new player, tied to a disposable effect keyed on
        // it; a launched effect follows playing, and the view factory captures both player and
        // video.
        @JvmStatic
        fun ProtectedVideoSurface(video: ByteArray, playing: Boolean, composer: GapComposer, changed: Int) {
            composer.startRestartGroup(1340203809)
            // video is compared by identity, playing by value; 32 means playing changed. The body
            // is skippable only when both read unchanged (2 and 16) and bit 0 is clear.
            val dirty = (if (composer.changedInstance(video)) 4 else 2) or changed or
                (if (composer.changed(playing)) 32 else 16)
            if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                // changed compares with equals, which for a ByteArray is identity, so only a
                // different array object makes a new player; the same array with edited contents
                // keeps the old one.
                val videoChanged = composer.changed(video)
                var playerValue = composer.rememberedValue()
                val empty = Composer.Empty
                if (videoChanged || playerValue === empty) {
                    playerValue = MediaPlayer()
                    composer.updateRememberedValue(playerValue)
                }
                val player = playerValue as MediaPlayer
                val playerChanged = composer.changedInstance(player)
                var onDisposeValue = composer.rememberedValue()
                if (playerChanged || onDisposeValue === empty) {
                    onDisposeValue = { scope: DisposableEffectScope -> scope.onDispose { player.release() } }
                    composer.updateRememberedValue(onDisposeValue)
                }
                // Keyed on the player, so replacing it, or the surface leaving composition,
                // disposes the effect for the old player through the remembered callback.
                Updater.DisposableEffect(player, onDisposeValue as Function1<*, *>, composer)
                val playingChanged = (dirty and 0x70) == 32
                val effectInvalid = composer.changedInstance(player) or playingChanged
                var playbackEffect = composer.rememberedValue()
                if (effectInvalid || playbackEffect === empty) {
                    playbackEffect = pausePlayback(playing, player)
                    composer.updateRememberedValue(playbackEffect)
                }
                // Restarts each time playing flips; the block captures the player that was current
                // when it was built.
                Updater.LaunchedEffect(composer, playing, playbackEffect as Function2<*, *, *>)
                val factoryInvalid = composer.changedInstance(player) or composer.changedInstance(video)
                var factory = composer.rememberedValue()
                if (factoryInvalid || factory === empty) {
                    factory = PinChooserLambda6(player, video, 2.toByte())
                    composer.updateRememberedValue(factory)
                }
                AndroidView(factory as (Context) -> View, Modifier.fillMaxSize())
            } else {
                composer.skipToGroupEnd()
            }
            val recomposeScope = composer.endRestartGroup()
            if (recomposeScope != null) {
                recomposeScope.block = { c, _ -> ProtectedVideoSurface(video, playing, c as GapComposer, changed or 1) }
            }
        }

        // Emits one layout node with a fixed measure policy and the given modifier, then composes
        // content as its children.
        @JvmStatic
        fun SimpleLayout(modifier: Modifier, content: ComposableLambdaImpl, composer: GapComposer, changed: Int) {
            composer.startRestartGroup(-1854833411)
            // Only modifier is compared by the composer; content's slot comes only from the
            // caller's changed bits.
            val dirty = (if (composer.changed(modifier)) 4 else 2) or changed
            if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
                var policyValue = composer.rememberedValue()
                // The policy is one shared object, so it is remembered once and never rekeyed.
                if (policyValue === Composer.Empty) {
                    policyValue = `SimpleLayoutKt$SimpleLayout$1$1`.INSTANCE
                    composer.updateRememberedValue(policyValue)
                }
                val measurePolicy = policyValue as MeasurePolicy
                // Key hash and composition locals are read before the node group opens, so they
                // describe this call's own position.
                val keyHash = composer.compositeKeyHashCode.hashCode()
                val localMap = composer.currentCompositionLocalScope()
                val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                composer.startReusableNode()
                // On first insertion a new LayoutNode is created; on later passes the existing
                // node is used again.
                if (composer.inserting) {
                    composer.createNode(LayoutNode.Constructor)
                } else {
                    composer.useNode()
                }
                // Properties are applied in a fixed order: measure policy, locals and key hash,
                // then reconcile_impl, with the modifier set last.
                Updater.set_impl(composer, measurePolicy, ComposeUiNode.SetMeasurePolicy)
                Updater.set_impl(composer, localMap, ComposeUiNode.SetResolvedCompositionLocals)
                Updater.set_impl(composer, keyHash, ComposeUiNode.SetCompositeKeyHash)
                Updater.reconcile_impl(composer)
                Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                content.invoke(composer, 6)
                // end(true) closes the node group opened by startReusableNode; content runs before
                // it, so the nodes it emits become this node's children.
                composer.end(true)
            } else {
                composer.skipToGroupEnd()
            }
            val recomposeScope = composer.endRestartGroup()
            if (recomposeScope != null) {
                recomposeScope.block = `MarketGridKt$$ExternalSyntheticLambda17`(modifier, content, changed, 1.toByte())
            }
        }

        // Shows a PIN entry inside a confirm overlay. The confirm label reads Checking… while
        // checking is true. Confirm is enabled only for a PIN of at least six characters with no
        // check running, and the entry field is built from pin, onPinChange and errorText.
        @JvmStatic
        fun SpiritAppPinOverlay(
            title: String?,
            body: String?,
            pin: String,
            onPinChange: Function1<*, *>,
            onDismiss: Function0<*>,
            onConfirm: Function0<*>,
            errorText: String?,
            checking: Boolean,
            composer: GapComposer,
            changed: Int
        ) {
            composer.startRestartGroup(-2030873234)
            var dirty = changed
            if ((changed and 6) == 0) {
                dirty = (if (composer.changed(title)) 4 else 2) or changed
            }
            if ((changed and 0x30) == 0) {
                dirty = dirty or (if (composer.changed(body)) 32 else 16)
            }
            if ((changed and 0x180) == 0) {
                dirty = dirty or (if (composer.changed(pin)) 256 else 128)
            }
            if ((changed and 0xc00) == 0) {
                dirty = dirty or (if (composer.changedInstance(onPinChange)) 2048 else 1024)
            }
            if ((changed and 0x6000) == 0) {
                dirty = dirty or (if (composer.changedInstance(onDismiss)) 16384 else 8192)
            }
            if ((0x30000 and changed) == 0) {
                dirty = dirty or (if (composer.changedInstance(onConfirm)) 131072 else 65536)
            }
            if ((0x180000 and changed) == 0) {
                dirty = dirty or (if (composer.changed(errorText)) 1048576 else 524288)
            }
            if ((0xc00000 and changed) == 0) {
                dirty = dirty or (if (composer.changed(checking)) 8388608 else 4194304)
            }
            // 0x492493 picks bit 0 and the unchanged bit of each of the eight slots; equality with
            // 4793490, the same bits without bit 0, is the only case where the body may be
            // skipped.
            if (composer.shouldExecute(dirty and 1, (0x492493 and dirty) != 4793490)) {
                val confirmText = if (checking) "Checking\u2026" else "Confirm"
                // The confirm callback captures checking and onConfirm, so it is rebuilt when
                // onConfirm's slot reads 131072 or checking's slot reads 8388608.
                val confirmInvalid = ((0x70000 and dirty) == 131072) or ((0x1c00000 and dirty) == 8388608)
                var onConfirmValue = composer.rememberedValue()
                if (confirmInvalid || onConfirmValue === Composer.Empty) {
                    onConfirmValue = SpiritPinOverlayLambda0(checking, onConfirm as Function0<Unit>, 0.toByte())
                    composer.updateRememberedValue(onConfirmValue)
                }
                // Example: pin 12345 keeps confirm disabled, 123456 enables it unless checking is
                // true. Title and body slots pass through unchanged, 0x6000000 fills the slot of
                // the content lambda at bits 25-27, and onDismiss's bits 13-15 shift right by 3 to
                // bits 10-12, so a new onDismiss's 16384 arrives as 2048.
                SpiritConfirmOverlay(
                    title.orEmpty(),
                    body.orEmpty(),
                    confirmText,
                    onDismiss = onDismiss as () -> Unit,
                    onConfirm = onConfirmValue as () -> Unit,
                    confirmEnabled = pin.length >= 6 && !checking,
                    extraContent = {
                        // The PIN field under the text, with the error below it, as the chat PIN overlay has it.
                        Spacer(Modifier.height(16.dp))
                        PinField("PIN", pin, onPinChange as (String) -> Unit, errorText)
                    }
                )
            } else {
                composer.skipToGroupEnd()
            }
            val recomposeScope = composer.endRestartGroup()
            if (recomposeScope != null) {
                recomposeScope.block = { c, _ ->
                    SpiritAppPinOverlay(title, body, pin, onPinChange, onDismiss, onConfirm, errorText, checking, c as GapComposer, changed or 1)
                }
            }
        }

        /** Packs a pair of Float values into a Long, x in the high bits and y in the low bits. */
        @JvmStatic
        fun Velocity(x: Float, y: Float): Long =
            (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFF)

        // A throwable is never added to itself, since Throwable.addSuppressed rejects
        // self-suppression with IllegalArgumentException.
        @JvmStatic
        fun addSuppressed(exception: Throwable, suppressed: Throwable) {
            if (exception !== suppressed) {
                val sdkVersion: Int? = Build.VERSION.SDK_INT
                // A null SDK version, or 19 and above, uses the direct Throwable.addSuppressed
                // call; older versions use the reflectively found method, and nothing happens when
                // that is null as well.
                if (sdkVersion == null || sdkVersion >= 19) {
                    (exception as java.lang.Throwable).addSuppressed(suppressed)
                    return
                }
                val addSuppressed = Throwable::class.java.getMethod("addSuppressed", Throwable::class.java)
                addSuppressed?.invoke(exception, suppressed)
            }
        }

        // Builds a source trace for a position in a slot writer by walking from group up through
        // its ancestors, one edge per group with its key, object key, source information and
        // location. The first edge's location is slot, or a computed slot offset when slot is
        // null; each later edge uses the anchor of the child it was reached from. A closed or
        // empty writer gives an empty list.
        @JvmStatic
        fun buildTrace(writer: SlotWriter, slot: Int?, group: Int, parentGroup: Int?): List<*> {
            var location: Any? = slot
            if (!writer.closed && writer.`getSize$runtime`() != 0) {
                val traceBuilder = ReaderTraceBuilder(writer)
                var parent: Int
                // An explicit parentGroup wins; otherwise the writer's current parent is used, and
                // a negative one means the parent is looked up in the group table.
                if (parentGroup != null) {
                    parent = parentGroup
                } else {
                    parent = writer.parent
                    if (parent < 0) {
                        parent = writer.parent(writer.groups, group)
                    }
                }
                var current = group
                if (slot == null) {
                    // Offset of the writer's current slot from the group's first slot, plus any
                    // deferred writes pending for that group. Example: current slot 12, group
                    // slots starting at 9 and 2 deferred writes give location 5.
                    val slotOffset =
                        writer.currentSlot - writer.slotIndex(writer.groups, writer.groupIndexToAddress(current))
                    val deferredSlotWrites = writer.deferredSlotWrites
                    val deferred = deferredSlotWrites?.get(current) as MutableObjectList<*>?
                    val deferredCount = deferred?.size ?: 0
                    location = slotOffset + deferredCount
                }
                val groups = writer.groups
                var groupKey: Int
                // Each group takes five ints in groups, so address * 5 below the array size means
                // its record lies in the array; otherwise the walk starts one level up, at parent,
                // with the grandparent next.
                if (writer.groupIndexToAddress(current) * 5 < groups.size) {
                    groupKey = writer.groupKey(current)
                } else {
                    val grandParent = if (parent >= 0) writer.parent(groups, parent) else parent
                    groupKey = writer.groupKey(parent)
                    current = parent
                    parent = grandParent
                }
                while (current >= 0) {
                    val address = writer.groupIndexToAddress(current)
                    // Bit 0x20000000 of the group's second int marks an object key; without it
                    // Composer.Empty is passed.
                    traceBuilder.processEdge(
                        groupKey,
                        if ((writer.groups[address * 5 + 1] and 0x20000000) != 0) writer.groupObjectKey(current)
                        else Composer.Empty,
                        writer.`sourceInformationOf$runtime`(current),
                        location
                    )
                    // The parent's edge uses this group's anchor as its location.
                    location = writer.anchor(current)
                    if (parent >= 0) {
                        val next = writer.parent(writer.groups, parent)
                        groupKey = writer.groupKey(parent)
                        current = parent
                        parent = next
                        continue
                    }
                    // With no parent left, current turns negative and the loop ends.
                    current = parent
                }
                return traceBuilder.mBuilder as ArrayList<*>
            }
            return emptyList<Any?>()
        }

        // Builds a Bundle from key-value pairs, picking the typed put method by each value's
        // runtime type. Keys must be String or null, since another key type fails the cast. A
        // value or array type that no branch covers makes it call m and return null.
        @JvmStatic
        fun bundleOf(vararg pairs: Pair<*, *>): Bundle? {
            // Capacity is the pair count; a repeated key keeps the last value written.
            val bundle = Bundle(pairs.size)
            for (pair in pairs) {
                val key = pair.first as String?
                val value = pair.second
                // Branch order matters: Bundle, CharSequence and Parcelable come before
                // Serializable, so a String goes through putCharSequence, and arrays are handled
                // before the Serializable branch although every array is Serializable.
                when (value) {
                    // A null value is stored with putString, so the key exists and reads back as
                    // null.
                    null -> bundle.putString(key, null)
                    is Boolean -> bundle.putBoolean(key, value)
                    is Byte -> bundle.putByte(key, value)
                    is Char -> bundle.putChar(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is Float -> bundle.putFloat(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Short -> bundle.putShort(key, value)
                    is Bundle -> bundle.putBundle(key, value)
                    is CharSequence -> bundle.putCharSequence(key, value)
                    is Parcelable -> bundle.putParcelable(key, value)
                    is BooleanArray -> bundle.putBooleanArray(key, value)
                    is ByteArray -> bundle.putByteArray(key, value)
                    is CharArray -> bundle.putCharArray(key, value)
                    is DoubleArray -> bundle.putDoubleArray(key, value)
                    is FloatArray -> bundle.putFloatArray(key, value)
                    is IntArray -> bundle.putIntArray(key, value)
                    is LongArray -> bundle.putLongArray(key, value)
                    is ShortArray -> bundle.putShortArray(key, value)
                    is Array<*> -> {
                        // Arrays are sorted by their declared component type, not by their
                        // elements: an Array<Any> holding strings fails every test, including
                        // Serializable, and takes the illegal-type path.
                        val componentType = value.javaClass.componentType
                        if (Parcelable::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            bundle.putParcelableArray(key, value as Array<Parcelable>)
                        } else if (String::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            bundle.putStringArray(key, value as Array<String>)
                        } else if (CharSequence::class.java.isAssignableFrom(componentType)) {
                            @Suppress("UNCHECKED_CAST")
                            bundle.putCharSequenceArray(key, value as Array<CharSequence>)
                        } else {
                            if (!Serializable::class.java.isAssignableFrom(componentType)) {
                                `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m(
                                    "Illegal value array type ", componentType.canonicalName, " for key \"", key, 34
                                )
                                return null
                            }
                            // An array whose component type is Serializable is stored as one
                            // Serializable value.
                            bundle.putSerializable(key, value as Serializable)
                        }
                    }
                    is Serializable -> bundle.putSerializable(key, value)
                    is IBinder -> bundle.putBinder(key, value)
                    is Size -> bundle.putSize(key, value)
                    is SizeF -> bundle.putSizeF(key, value)
                    else -> {
                        `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m(
                            "Illegal value type ", value.javaClass.canonicalName, " for key \"", key, 34
                        )
                        return null
                    }
                }
            }
            // Reached only when every pair was stored.
            return bundle
        }

        /**
         * Checks if the point on x, y is contained in this Rect (Inclusive)
         *
         * @param x the x position of the point that is tested for containment
         * @param y the y position of the point that is tested for containment
         * @return True if the passed point is contained in the boundary of this Rect,False otherwise
         */
        @JvmStatic
        fun containsInclusive(rect: Rect, x: Float, y: Float): Boolean {
            // Both ranges are closed, so points on the right and bottom edges count: with left 0
            // and right 10, x = 10 is inside. A NaN coordinate is never inside.
            return x in rect.left..rect.right && y in rect.top..rect.bottom
        }

        @JvmStatic
        @Throws(IOException::class)
        fun copyTo(input: InputStream, out: OutputStream, bufferSize: Int): Long {
            var bytesCopied: Long = 0
            val buffer = ByteArray(bufferSize)
            // The first read comes before the loop, so a stream already at its end copies nothing
            // and returns 0.
            var bytes = input.read(buffer)
            while (bytes >= 0) {
                out.write(buffer, 0, bytes)
                // The total is a Long, so streams beyond 2 GiB still count correctly although each
                // read is at most bufferSize.
                bytesCopied += bytes
                bytes = input.read(buffer)
            }
            return bytesCopied
        }

        // Turns an image proxy into a Bitmap by format. RGBA_8888 is copied into a new ARGB_8888
        // bitmap, YUV_420_888 is converted, and JPEG or JPEG_R bytes are decoded. A failed decode
        // calls m and returns null, and any other format throws.
        @JvmStatic
        fun ImageProxy.createBitmapFromImageProxy(): Bitmap? {
            if (format == PixelFormat.RGBA_8888) {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                // Rewound because an earlier reader may have left the position at the end; the
                // copy honours rowStride so padded rows come out right.
                planes[0].buffer.rewind()
                ImageProcessingUtil.copyByteBufferToBitmap(bitmap, planes[0].buffer, planes[0].rowStride)
                return bitmap
            } else if (format == ImageFormat.YUV_420_888) {
                return ImageProcessingUtil.convertYUVToBitmap(this)
            } else if (format == ImageFormat.JPEG || format == ImageFormat.JPEG_R) {
                if (isJpegFormats(this.format)) {
                    val buffer = planes[0].buffer
                    val bytes = ByteArray(buffer.capacity())
                    // The whole buffer is copied from position 0 into an array because
                    // decodeByteArray takes an array.
                    buffer.rewind()
                    buffer.get(bytes)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, null)
                    // decodeByteArray returns null for bytes it cannot decode; that path calls m
                    // and reaches the final return null.
                    if (bitmap != null) {
                        return bitmap
                    } else {
                        `FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0`.m("Decode jpeg byte array failed")
                    }
                } else {
                    `FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0`.m(
                        format, "Incorrect image format of the input image proxy: "
                    )
                }
            } else {
                throw IllegalArgumentException(
                    "Incorrect image format of the input image proxy: " +
                        this.format +
                        ", only ImageFormat.YUV_420_888 and PixelFormat.RGBA_8888 are supported"
                )
            }
            return null
        }

        /** Recursively searches the groups in [start, end) for the one holding [context]. */
        @JvmStatic
        fun `findSubcompositionContextGroup$lambda$0$scanGroup`(
            reader: SlotReader,
            context: CompositionContext,
            start: Int,
            end: Int
        ): Int? {
            val groups = reader.groups
            var index = start
            while (true) {
                if (index >= end) {
                    return null
                }
                // The int at offset 3 of a group's five-int record is its size, so index plus size
                // is the next sibling. Example: a group at 10 with size 4 has children 11 to 13
                // and its sibling at 14.
                val next = groups[index * 5 + 3] + index
                // A match needs a mark, key 206 and ComposerKt.reference as object key, and its
                // first slot must wrap a CompositionContextHolder whose ref is this exact context
                // object.
                if (reader.hasMark(index) && reader.groupKey(index) == 206 &&
                    reader.objectKey(groups, index) == reference
                ) {
                    val holder = reader.groupGet(index, 0) as? GapRememberObserverHolder
                    val wrapped = holder?.wrapped
                    val contextHolder = wrapped as? GapComposer.CompositionContextHolder
                    if (contextHolder != null && contextHolder.ref === context) {
                        return index
                    }
                }
                // Children are searched only when containsMark reports a mark inside, so unmarked
                // subtrees are skipped; the first match in document order is returned.
                if (reader.containsMark(index)) {
                    index++
                    val found = `findSubcompositionContextGroup$lambda$0$scanGroup`(reader, context, index, next)
                    if (found != null) {
                        return found
                    }
                }
                index = next
            }
        }

        @JvmStatic
        fun getDistance(effect: EdgeEffect): Float {
            // Before API 31 EdgeEffect has no distance to query, so 0 is reported.
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectCompat.Api31Impl.getDistance(effect)
            }
            return 0.0f
        }

        // Lazily builds one executor on the main looper, shared by all callers. The first check
        // skips the lock once the field is set; the second, inside the lock on the class, keeps
        // racing threads from each creating one.
        @JvmStatic
        fun getInstance(): ScheduledExecutorService {
            val instance = sInstance
            if (instance != null) {
                return instance
            }
            synchronized(ExceptionsHub::class.java) {
                if (sInstance == null) {
                    sInstance = HandlerScheduledExecutorService(Handler(Looper.getMainLooper()))
                }
            }
            // The field is set by this point, by this thread or another, so the cast cannot fail.
            return sInstance as ScheduledExecutorService
        }

        /** Returns `true` if the format is a valid `jpeg` format. */
        @JvmStatic
        fun isJpegFormats(format: Int): Boolean {
            return format == ImageFormat.JPEG || format == ImageFormat.JPEG_R
        }

        @JvmStatic
        fun missingRequiredArguments(
            arguments: Map<*, *>,
            isArgumentMissing: Function1<String, Boolean>
        ): ArrayList<Any?>? {
            val requiredArguments = LinkedHashMap<Any?, Any?>()
            val iterator = arguments.entries.iterator()
            if (!iterator.hasNext()) {
                val missing = ArrayList<Any?>()
                for (name in requiredArguments.keys) {
                    if (isArgumentMissing.invoke(name as String)) {
                        missing.add(name)
                    }
                }
                return missing
            }
            // Any non-empty argument map is reported through the shared failure helper.
            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m()
            return null
        }

        @JvmStatic
        fun onCreateInputConnection(connection: InputConnection?, info: EditorInfo, view: TextView) {
            if (connection != null && info.hintText == null) {
                // Walks up the view parents without acting on them.
                var parent = view.parent
                while (parent is View) {
                    parent = parent.parent
                }
            }
        }

        @JvmStatic
        fun onPullDistance(effect: EdgeEffect, deltaDistance: Float, displacement: Float): Float {
            // From API 31 the platform decides how much of the pull it consumes; before that the
            // pull goes through onPull and the whole deltaDistance is reported as consumed.
            if (Build.VERSION.SDK_INT >= 31) {
                return EdgeEffectCompat.Api31Impl.onPullDistance(effect, deltaDistance, displacement)
            }
            effect.onPull(deltaDistance, displacement)
            return deltaDistance
        }

        @JvmStatic
        fun InputStream.readBytes(): ByteArray {
            val defaultBufferSize = DEFAULT_BUFFER_SIZE
            // Starts with the larger of DEFAULT_BUFFER_SIZE (8 KiB) and available(), which is only
            // an estimate, then copies in 8 KiB chunks until the stream ends; the stream is not
            // closed.
            val buffer = ByteArrayOutputStream(max(defaultBufferSize, this.available()))
            copyTo(this, buffer, defaultBufferSize)
            return buffer.toByteArray()
        }

        // Reads every row of this statement into a ForeignKeyWithSequence from its id, seq, from
        // and to columns, then sorts the list by that type's ordering. id and seq are narrowed
        // from Long to Int, and the statement is stepped to its end but not closed here.
        @JvmStatic
        fun SQLiteStatement.readForeignKeyFieldMappings(): List<ForeignKeyWithSequence> {
            val idColumnIndex = BundleCompat.columnIndexOf(this, "id")
            val seqColumnIndex = BundleCompat.columnIndexOf(this, "seq")
            val fromColumnIndex = BundleCompat.columnIndexOf(this, "from")
            val toColumnIndex = BundleCompat.columnIndexOf(this, "to")
            return buildList {
                while (step()) {
                    add(
                        ForeignKeyWithSequence(
                            getLong(idColumnIndex).toInt(),
                            getLong(seqColumnIndex).toInt(),
                            getText(fromColumnIndex),
                            getText(toColumnIndex)
                        )
                    )
                }
            }
                .sorted()
        }

        @JvmStatic
        fun readIndex(database: SQLiteConnection, name: String, unique: Boolean): TableInfo.Index? {
            // The name is wrapped in backticks, so a name with spaces or one that is a keyword
            // still forms valid SQL.
            return database.prepare("PRAGMA index_xinfo(`$name`)").use { statement ->
                val seqnoColumnIndex = BundleCompat.columnIndexOf(statement, "seqno")
                val cidColumnIndex = BundleCompat.columnIndexOf(statement, "cid")
                val nameColumnIndex = BundleCompat.columnIndexOf(statement, "name")
                val descColumnIndex = BundleCompat.columnIndexOf(statement, "desc")
                if (seqnoColumnIndex == -1 || cidColumnIndex == -1 || nameColumnIndex == -1 ||
                    descColumnIndex == -1) {
                    // Return null when the expected columns are missing.
                    null
                } else {
                    val columnsMap = LinkedHashMap<Int, String>()
                    val ordersMap = LinkedHashMap<Int, String>()
                    while (statement.step()) {
                        // index_xinfo reports cid -1 for the rowid and -2 for an expression, so
                        // only real table columns are kept.
                        if (statement.getLong(cidColumnIndex).toInt() < 0) {
                            continue // Skip entries with a negative column id.
                        }
                        val seq = statement.getLong(seqnoColumnIndex).toInt()
                        val columnName = statement.getText(nameColumnIndex)
                        // desc is 1 for a descending key; any positive value maps to DESC.
                        val order = if (statement.getLong(descColumnIndex) > 0) "DESC" else "ASC"
                        columnsMap[seq] = columnName
                        ordersMap[seq] = order
                    }
                    // Both lists are sorted by seqno, so they follow the index's own column order
                    // whatever order the rows arrived in.
                    TableInfo.Index(
                        name,
                        unique,
                        columnsMap.entries.sortedBy { it.key }.map { it.value },
                        ordersMap.entries.sortedBy { it.key }.map { it.value }
                    )
                }
            }
        }

        /** Splits [data] into [count] parts, each prefixed by an unsigned 16-bit length. */
        @JvmStatic
        fun split(count: Int, data: ByteArray): ArrayList<ByteArray> {
            val buffer = ByteBuffer.wrap(data)
            val parts = ArrayList<ByteArray>(count)
            for (index in 0 until count) {
                // Every check throws SpiritRecordException(0) instead of returning partial
                // results.
                if (buffer.remaining() < 2) {
                    throw SpiritRecordException(0)
                }
                // Lengths are read big-endian, ByteBuffer's default order, and masked to 0..65535.
                // Example: count 2 and bytes 00 01 AA 00 00 give the parts [AA] and [].
                val length = buffer.short.toInt() and 0xffff
                if (buffer.remaining() < length) {
                    throw SpiritRecordException(0)
                }
                val part = ByteArray(length)
                buffer.get(part)
                parts.add(part)
            }
            // Leftover bytes also fail, so data must hold exactly count parts; count 0 accepts
            // only empty data.
            if (buffer.hasRemaining()) {
                throw SpiritRecordException(0)
            }
            return parts
        }

        // True only when manufacturer or brand is Google, ignoring case, and the upper-cased model
        // appears exactly in the quirk's Google model set; Locale.ROOT keeps the upper-casing
        // independent of the device language.
        @JvmStatic
        fun `supportExtraLevel3ConfigurationsGoogleDevice$camera_camera2`(): Boolean {
            return (Build.MANUFACTURER.equals("Google", ignoreCase = true)
                || Build.BRAND.equals("Google", ignoreCase = true)) &&
                Build.MODEL.uppercase(Locale.ROOT) in
                ExtraSupportedSurfaceCombinationsQuirk.SUPPORT_EXTRA_LEVEL_3_CONFIGURATIONS_GOOGLE_MODELS
        }

        // Like the Google check, except that a model matches when it starts with any entry of the
        // Samsung set, so names with extra suffix letters match too.
        @JvmStatic
        fun `supportExtraLevel3ConfigurationsSamsungDevice$camera_camera2`(): Boolean {
            return (Build.MANUFACTURER.equals("Samsung", ignoreCase = true)
                || Build.BRAND.equals("Samsung", ignoreCase = true)) &&
                Build.MODEL.uppercase(Locale.ROOT).let { model ->
                    (ExtraSupportedSurfaceCombinationsQuirk.SUPPORT_EXTRA_LEVEL_3_CONFIGURATIONS_SAMSUNG_MODELS
                        as Set<String>).any { model.startsWith(it) }
                }
        }

        // Builds a trace for a group in a slot reader, walking from group to the root. The first
        // edge carries slot as its location, and each parent's edge carries the anchor of the
        // child it was reached from. Example: for group g with parent p the edges are g with slot,
        // then p with anchor(g).
        @JvmStatic
        fun traceForGroup(reader: SlotReader, group: Int, slot: Int?): ArrayList<*> {
            var location: Any? = slot
            val traceBuilder = ReaderTraceBuilder(reader)
            var current = group
            var parent = reader.parent(current)
            var anchor = reader.anchor(current)
            while (current >= 0) {
                val objectKey =
                    if (reader.hasObjectKey(current)) reader.objectKey(reader.groups, current) else Composer.Empty
                traceBuilder.processEdge(
                    reader.groupKey(current), objectKey, reader.table.sourceInformationOf(current), location
                )
                if (parent >= 0) {
                    val parentAnchor = reader.anchor(parent)
                    val grandParent = reader.parent(parent)
                    location = anchor
                    anchor = parentAnchor
                    current = parent
                    parent = grandParent
                    continue
                }
                current = parent
                location = anchor
            }
            return traceBuilder.mBuilder as ArrayList<*>
        }

        // Tries a non-suspending send first and returns Unit when it did not fail. Otherwise it
        // runs the send under runBlocking and returns the holder of the resulting ChannelResult.
        // The calling thread stays blocked until that block finishes.
        @JvmStatic
        @OptIn(InternalCoroutinesApi::class)
        fun trySendBlocking(element: Any?, channel: SendChannel<Any?>): Any? {
            val result = channel.trySend(element)
            if (!result.isFailure) {
                return Unit
            }
            val send: suspend CoroutineScope.() -> Any? = {
                val sent = runCatching { channel.send(element) }
                if (sent.isSuccess) Unit else ChannelResult.closed<Unit>(sent.exceptionOrNull())
            }
            return runBlocking(EmptyCoroutineContext, send)
        }

        // Finds the Activity behind a context by unwrapping ContextWrapper layers recursively.
        // Returns null when the chain ends at a context that is neither, as with the application
        // context, whose base is not a wrapper.
        @JvmStatic
        fun viewerActivity(context: Context): Activity? {
            if (context is Activity) {
                return context
            }
            if (context is ContextWrapper) {
                return viewerActivity(context.baseContext)
            }
            return null
        }

        // Keys that are not CaptureRequest.Key are ignored. A value the builder rejects with
        // IllegalArgumentException is logged under the CXCP tag instead of thrown, so the caller
        // carries on.
        @JvmStatic
        fun writeParameter(builder: CaptureRequest.Builder, key: Any?, value: Any?) {
            if (key is CaptureRequest.Key<*>) {
                try {
                    @Suppress("UNCHECKED_CAST")
                    builder.set(key as CaptureRequest.Key<Any?>, value)
                } catch (e: IllegalArgumentException) {
                    Log.w("CXCP", "Failed to set [" + key.name + ": " + value + "] on CaptureRequest.Builder", e)
                }
            }
        }

        // Entries are applied in the map's iteration order, and a rejected entry does not stop the
        // rest.
        @JvmStatic
        fun writeParameters(builder: CaptureRequest.Builder, parameters: Map<*, *>) {
            for (entry in parameters.entries) {
                writeParameter(builder, entry.key, entry.value)
            }
        }

        /**
         * Converts a [ImageProxy] in YUV_420_888 format to a jpeg byte array using the provided quality.
         *
         * The image must have 3 planes and be in YUV_420_888 format.
         *
         * @param cropRect the crop area for the resulting compressed image.
         * @param quality the Jpeg compression quality of the final Jpeg bytes.
         * @param rotationDegrees the number of degrees the Jpeg represented by this proxy was rotated.
         * @return a filled byte array of jpeg image data.
         * @throws ImageUtil.CodecFailedException if the jpeg encoding fails.
         */
        @JvmStatic
        @Throws(ImageUtil.CodecFailedException::class)
        fun ImageProxy.yuvImageToJpegByteArray(
            cropRect: android.graphics.Rect,
            quality: Int,
            rotationDegrees: Int
        ): ByteArray? {
            // Any other format calls m and returns null before a buffer is touched.
            if (format != ImageFormat.YUV_420_888) {
                `FirebaseMessaging$AutoInit$$ExternalSyntheticLambda0`.m(
                    format, "Incorrect image format of the input image proxy: "
                )
                return null
            }
            val planes: Array<PlaneProxy> = planes
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            val yBuffer = yPlane.buffer
            val uBuffer = uPlane.buffer
            val vBuffer = vPlane.buffer
            // All three buffers are rewound because the copies below read from their current
            // positions.
            yBuffer.rewind()
            uBuffer.rewind()
            vBuffer.rewind()
            val ySize = yBuffer.remaining()
            // NV21 requires that the buffer be interleaved as YYYYYYYYY VU VU.
            // Thus to copy, go row by row through the Y plane, and interleave it with the rows of
            // the V and U plane.
            var position = 0
            var rowStart: Int
            // Sized for the Y plane as read plus width * height / 2 for the chroma pairs. Example:
            // a 4x2 image with rowStride 4 gives ySize 8 and an array of 12 bytes, 8 of Y and two
            // VU pairs.
            val uvBuffer = ByteArray(ySize + width * height / 2)

            // First interleave a line of YYYYYYY
            for (row in 0 until this.height) {
                yBuffer.get(uvBuffer, position, this.width)
                position += this.width

                // gotta manually increment the buffer, can't pass in an offset
                rowStart = yBuffer.position() - this.width
                // Clamped to ySize because the last row may end before a full rowStride.
                yBuffer.position(Math.min(ySize, rowStart + yPlane.rowStride))
            }

            // Chroma is half size in each direction, so for an odd width or height the last column
            // or row of chroma is not copied.
            val cHeight = this.height / 2
            val cWidth = this.width / 2

            val vRowStride = vPlane.rowStride
            val uRowStride = uPlane.rowStride
            val vPixelStride = vPlane.pixelStride
            val uPixelStride = uPlane.pixelStride

            // Interleave the u and v frames, filling up the rest of the buffer.
            // Use two line buffers to improve copy speed.
            val vLineBuffer = ByteArray(vRowStride)
            val uLineBuffer = ByteArray(uRowStride)
            for (row in 0 until cHeight) {
                // Reads at most one row stride, less on the last row when the buffer holds fewer
                // bytes.
                vBuffer[vLineBuffer, 0, Math.min(vRowStride, vBuffer.remaining())]
                uBuffer[uLineBuffer, 0, Math.min(uRowStride, uBuffer.remaining())]
                var vLineBufferPosition = 0
                var uLineBufferPosition = 0
                for (col in 0 until cWidth) {
                    // Fill in the v and u frames simultaneously to improve speed.
                    uvBuffer[position++] = vLineBuffer[vLineBufferPosition]
                    uvBuffer[position++] = uLineBuffer[uLineBufferPosition]
                    // Stepping by pixelStride takes one sample per chroma pixel: 1 for packed
                    // planes, 2 when samples are interleaved with the other plane.
                    vLineBufferPosition += vPixelStride
                    uLineBufferPosition += uPixelStride
                }
            }
            // Null strides let YuvImage take the NV21 rows as tightly packed at width.
            val yuvImage = YuvImage(uvBuffer, ImageFormat.NV21, width, height, null)
            val out = ByteArrayOutputStream()
            val builder = ExifData.Builder()
            val attributes = builder.mAttributes
            // Baseline tags go in first; imageInfo may then add or overwrite tags, and rotation,
            // width and height are set after it so their values win.
            builder.setAttributeInternal("Orientation", "1", attributes)
            builder.setAttributeInternal("XResolution", "72/1", attributes)
            builder.setAttributeInternal("YResolution", "72/1", attributes)
            builder.setAttributeInternal("ResolutionUnit", "2", attributes)
            builder.setAttributeInternal("YCbCrPositioning", "1", attributes)
            builder.setAttributeInternal("Make", Build.MANUFACTURER, attributes)
            builder.setAttributeInternal("Model", Build.MODEL, attributes)
            if (this.imageInfo != null) {
                this.imageInfo.populateExifData(builder)
            }
            builder.setOrientationDegrees(rotationDegrees)
            builder.setAttributeInternal("ImageWidth", this.width.toString(), attributes)
            builder.setAttributeInternal("ImageLength", this.height.toString(), attributes)

            // exifAttributes holds one map per EXIF directory; the defaults below go into the
            // second and third maps only when those already hold a tag.
            val exifAttributes = Collections.list(`ExifData$Builder$3`(builder))
            // Fill in default values for required missing EXIF fields for a Jpeg.
            if (!(exifAttributes[1] as Map<*, *>).isEmpty()) {
                builder.setAttributeIfMissing("ExposureProgram", "0", exifAttributes)
                builder.setAttributeIfMissing("ExifVersion", "0230", exifAttributes)
                builder.setAttributeIfMissing(
                    "ComponentsConfiguration", ExifData.COMPONENTS_CONFIGURATION_YCBCR, exifAttributes
                )
                builder.setAttributeIfMissing("MeteringMode", "0", exifAttributes)
                builder.setAttributeIfMissing("LightSource", "0", exifAttributes)
                builder.setAttributeIfMissing("FlashpixVersion", "0100", exifAttributes)
                builder.setAttributeIfMissing("FocalPlaneResolutionUnit", "2", exifAttributes)
                builder.setAttributeIfMissing("FileSource", "3", exifAttributes)
                builder.setAttributeIfMissing("SceneType", "1", exifAttributes)
                builder.setAttributeIfMissing("CustomRendered", "0", exifAttributes)
                builder.setAttributeIfMissing("SceneCaptureType", "0", exifAttributes)
                builder.setAttributeIfMissing("Contrast", "0", exifAttributes)
                builder.setAttributeIfMissing("Saturation", "0", exifAttributes)
                builder.setAttributeIfMissing("Sharpness", "0", exifAttributes)
            }
            if (!(exifAttributes[2] as Map<*, *>).isEmpty()) {
                builder.setAttributeIfMissing("GPSVersionID", "2300", exifAttributes)
                builder.setAttributeIfMissing("GPSSpeedRef", "K", exifAttributes)
                builder.setAttributeIfMissing("GPSTrackRef", "T", exifAttributes)
                builder.setAttributeIfMissing("GPSImgDirectionRef", "T", exifAttributes)
                builder.setAttributeIfMissing("GPSDestBearingRef", "T", exifAttributes)
                builder.setAttributeIfMissing("GPSDestDistanceRef", "K", exifAttributes)
            }
            // Convert to jpeg with EXIF marker
            if (!yuvImage.compressToJpeg(cropRect, quality, ExifOutputStream(out, ExifData(exifAttributes)))) {
                throw ImageUtil.CodecFailedException("YuvImage failed to encode jpeg.")
            }
            return out.toByteArray()
        }
    }
}
