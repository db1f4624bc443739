/*
 * Gathers unrelated top-level helpers that other parts of the app call directly. There are Compose
 * entry points that wrap one screen each in a banner layout, plus a lazy column that fills in its
 * default arguments. (The push-wakeup route syncing and dropRoutes moved to BackgroundDelivery, DisputeRecord.decode to its class, the
 * attachment encryption and decryption to CaptureArtifactCrypto, where their callers reach them.) There are parcel field writers built on beginObjectHeader and finishObjectHeader,
 * which must always be called as a pair, plus small text, camera, activity-parent and
 * layout-constraint helpers.
 */
@file:JvmName("CharsHub")
@file:JvmPackageName("app.spirit.hubs")
@file:Suppress("INVISIBLE_REFERENCE", "INVISIBLE_MEMBER")

package kotlin.text

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.view.View
import androidx.camera.camera2.pipe.CameraError
import androidx.camera.camera2.pipe.CameraId
import androidx.camera.camera2.pipe.compat.Camera2CameraMetadata
import androidx.camera.camera2.pipe.internal.CameraDevicesImpl
import androidx.camera.core.AutoValue_CameraState_StateError
import androidx.camera.core.InitializationException
import androidx.camera.core.impl.DeferrableSurface
import androidx.compose.animation.rememberSplineBasedDecay
import androidx.compose.foundation.AndroidEdgeEffectOverscrollEffect
import androidx.compose.foundation.gestures.DefaultFlingBehavior
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.LayoutWeightElement
import androidx.compose.foundation.layout.PaddingValuesImpl
import androidx.compose.foundation.layout.WindowInsetsHolder
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberOverscrollEffect
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropNode
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.InnerNodeCoordinator
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.node.nodes
import androidx.compose.ui.node.requireLayoutNode
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.throwInvalidConstraintsSizeException
import androidx.core.os.BundleCompat
import androidx.core.view.ViewPropertyAnimatorListener
import androidx.savedstate.SavedStateRegistryOwner
import app.relay.crypto.CryptoFailure
import app.relay.crypto.SealedAttachment
import app.relay.crypto.native_.AttachmentDecryptor
import app.relay.crypto.native_.AttachmentEncryptor
import app.relay.crypto.native_.CryptoException
import app.spirit.identity.DisputeRecord
import app.spirit.identity.Json
import app.spirit.identity.OwnMailbox
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.data.EvidenceFile
import app.spirit.messenger.data.Messenger
import app.spirit.messenger.data.OrderRules
import app.spirit.messenger.notify.BackgroundDelivery
import app.spirit.messenger.notify.FcmWakeupProvider
import app.spirit.messenger.notify.NotificationStore
import app.spirit.messenger.notify.PeekBox
import app.spirit.messenger.notify.WakeupClient
import app.spirit.messenger.staging.R
import app.spirit.messenger.ui.AddPinScreen
import app.spirit.messenger.ui.MigrationBackupScreen
import app.spirit.messenger.ui.UnlockScreen
import app.spirit.messenger.ui.WelcomeScreen
import app.spirit.ui.screens.onboarding.TestBuildBanner
import com.google.firebase.messaging.Store
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import androidx.compose.foundation.lazy.LazyList
import androidx.camera.camera2.pipe.core.isLogLevelEnabled
import kotlinx.atomicfu.AtomicFU.asObject
import kotlinx.atomicfu.AtomicFU.string
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.UnreadableResponseBody

/**
 * Composes AddPinScreen for session inside WithTestBanner. The body is skipped when session
 * compares unchanged and the caller did not force a run. rememberComposableLambda keeps one lambda
 * instance for this key across recompositions, so the banner wrapper sees a stable content
 * argument.
 */
fun AddPinApp(session: AppSession, composer: GapComposer, changed: Int) {
    composer.startRestartGroup(43097689)
    val dirty = (if (composer.changed(session)) 4 else 2) or changed
    if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
        WithTestBanner(
            rememberComposableLambda(-1024192085, { c: GapComposer, _: Int -> AddPinScreen(session) }, composer),
            composer,
            54,
        )
    } else {
        composer.skipToGroupEnd()
    }
    // endRestartGroup may return a scope. When it does, the block stored in it re-runs this same
    // function with the same session and with the low bit of changed set, so a later recomposition
    // can restart this group on its own.
    val impl = composer.endRestartGroup()
    if (impl != null) {
        impl.block = { c, _ -> AddPinApp(session, c as GapComposer, changed or 1) }
    }
}

/**
 * Emits the lazy list with either the caller's arguments or defaults. When bit 2 of defaults is
 * set, the caller's state is ignored and a remembered LazyListState is used instead. The values
 * actually used are captured by the restart block, so a recomposition replays exactly what was
 * composed.
 */
fun LazyColumn(
    changed: Int,
    defaults: Int,
    overscrollEffect: AndroidEdgeEffectOverscrollEffect,
    flingBehavior: FlingBehavior,
    verticalArrangement: Arrangement.Vertical,
    contentPadding: PaddingValuesImpl,
    state: LazyListState,
    composer: GapComposer,
    horizontalAlignment: BiasAlignment.Horizontal,
    modifier: Modifier,
    content: (LazyListScope) -> Unit,
    userScrollEnabled: Boolean,
) {
    composer.startRestartGroup(53695811)
    val modifierDirty = (if (composer.changed(modifier)) 4 else 2) or changed
    var stateToUse = state
    // The state is only compared when the caller passed one.
    val stateDirty = if ((defaults and 2) == 0 && composer.changed(state)) 32 else 16
    var dirty = modifierDirty or stateDirty or 0x2cb2d80 or
        (if (composer.changedInstance(content)) 536870912 else 268435456)
    val padding: PaddingValuesImpl
    val horizontal: BiasAlignment.Horizontal
    val fling: FlingBehavior
    val vertical: Arrangement.Vertical
    val overscroll: AndroidEdgeEffectOverscrollEffect
    val scrollEnabled: Boolean
    if (composer.shouldExecute(dirty and 1, (0x12492493 and dirty) != 306783378)) {
        composer.startDefaults()
        val resolvedDirty: Int
        // This branch is taken on a forced restart whose defaults are still valid. It reuses the
        // arguments as passed and only clears the state's dirty bits when the state was defaulted.
        if ((changed and 1) != 0 && !composer.defaultsInvalid) {
            composer.skipToGroupEnd()
            resolvedDirty = (if ((defaults and 2) != 0) dirty and 0x70.inv() else dirty) and 0xf1c71fff.toInt()
            overscroll = overscrollEffect
            fling = flingBehavior
            vertical = verticalArrangement
            padding = contentPadding
            horizontal = horizontalAlignment
            scrollEnabled = userScrollEnabled
        } else {
            // The caller's state is replaced only when the default bit is set. Clearing the 0x70
            // bits drops its "changed" marker, because the remembered state is stable.
            if ((defaults and 2) != 0) {
                stateToUse = rememberLazyListState()
                dirty = dirty and 0x70.inv()
            }
            // On this path every other argument is replaced by its default, whatever the caller
            // passed: empty padding, Top arrangement, Start alignment, a remembered fling behavior
            // and overscroll effect, and scrolling enabled.
            padding = PaddingValuesImpl()
            val top = Arrangement.Top
            horizontal = Alignment.Start as BiasAlignment.Horizontal
            val decay = rememberSplineBasedDecay(composer)
            val decayChanged = composer.changed(decay)
            var remembered = composer.rememberedValue()
            // A new DefaultFlingBehavior is built only when the decay spec changed or nothing was
            // remembered yet. Otherwise the same instance is reused, so the list does not see a
            // new fling object on every recomposition.
            if (decayChanged || remembered == Composer.Empty) {
                remembered = DefaultFlingBehavior(decay)
                composer.updateRememberedValue(remembered)
            }
            fling = remembered as DefaultFlingBehavior
            overscroll = rememberOverscrollEffect(composer) as AndroidEdgeEffectOverscrollEffect
            resolvedDirty = dirty and 0xf1c71fff.toInt()
            scrollEnabled = true
            vertical = top
        }
        composer.endDefaults()
        LazyList(
            (resolvedDirty and 0xe) or 0x6000 or (resolvedDirty and 0x70) or 0x30180d80,
            (resolvedDirty shr 18) and 0x1c00,
            overscroll,
            fling,
            vertical,
            padding,
            stateToUse,
            composer,
            horizontal,
            modifier,
            content,
            scrollEnabled,
        )
    } else {
        // When the body is skipped, the incoming arguments are kept so that the restart block
        // below still has values to pass on.
        composer.skipToGroupEnd()
        overscroll = overscrollEffect
        fling = flingBehavior
        vertical = verticalArrangement
        padding = contentPadding
        horizontal = horizontalAlignment
        scrollEnabled = userScrollEnabled
    }
    val impl = composer.endRestartGroup()
    if (impl != null) {
        impl.block = { c, _ ->
            LazyColumn(
                changed or 1, defaults, overscroll, fling, vertical, padding, stateToUse, c as GapComposer,
                horizontal, modifier, content, scrollEnabled,
            )
        }
    }
}

/**
 * Wraps MigrationBackupScreen in WithTestBanner. messenger is compared by equality and onDone by
 * instance, so passing a new lambda on every call counts as a change and forces the body to run.
 */
fun MigrationBackupApp(messenger: Messenger, onDone: () -> Unit, composer: GapComposer, changed: Int) {
    composer.startRestartGroup(-1209298384)
    val dirty = (if (composer.changed(messenger)) 4 else 2) or changed or
        (if (composer.changedInstance(onDone)) 256 else 128)
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        WithTestBanner(
            rememberComposableLambda(
                1932589086,
                { c: GapComposer, _: Int -> MigrationBackupScreen(messenger, onDone) },
                composer,
            ),
            composer,
            54,
        )
    } else {
        composer.skipToGroupEnd()
    }
    val impl = composer.endRestartGroup()
    if (impl != null) {
        impl.block = { c, _ -> MigrationBackupApp(messenger, onDone, c as GapComposer, changed or 1) }
    }
}

/**
 * Wraps UnlockScreen for session in WithTestBanner, using the same skip and restart pattern as
 * AddPinApp.
 */
fun UnlockApp(session: AppSession, composer: GapComposer, changed: Int) {
    composer.startRestartGroup(1200832073)
    val dirty = (if (composer.changed(session)) 4 else 2) or changed
    if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
        WithTestBanner(
            rememberComposableLambda(133542299, { c: GapComposer, _: Int -> UnlockScreen(session) }, composer),
            composer,
            54,
        )
    } else {
        composer.skipToGroupEnd()
    }
    val impl = composer.endRestartGroup()
    if (impl != null) {
        impl.block = { c, _ -> UnlockApp(session, c as GapComposer, changed or 1) }
    }
}

/**
 * Wraps WelcomeScreen in WithTestBanner and hands it session plus a fixed label string. The string
 * is a constant, so only session can make the body run again.
 */
fun WelcomeApp(session: AppSession, composer: GapComposer, changed: Int) {
    composer.startRestartGroup(-1775618448)
    val dirty = (if (composer.changed(session)) 4 else 2) or changed or
        (if (composer.changed("0.1.0-staging (42474839201)")) 256 else 128)
    if (composer.shouldExecute(dirty and 1, (dirty and 0x93) != 146)) {
        WithTestBanner(
            rememberComposableLambda(
                -5949346,
                { c: GapComposer, _: Int -> WelcomeScreen(session, "0.1.0-staging (42474839201)") },
                composer,
            ),
            composer,
            54,
        )
    } else {
        composer.skipToGroupEnd()
    }
    val impl = composer.endRestartGroup()
    if (impl != null) {
        impl.block = { c, _ -> WelcomeApp(session, c as GapComposer, changed or 1) }
    }
}

/** Full-screen column with the test build banner under the status bar and [impl] filling the rest. */
fun WithTestBanner(impl: ComposableLambdaImpl, composer: GapComposer, changed: Int) {
    composer.startRestartGroup(727135435)
    // The flags for each slot are computed here only when changed carries no bits for that slot
    // yet. Otherwise the caller's bits are trusted as they are.
    var dirty = if ((changed and 6) == 0) (if (composer.changed(true)) 4 else 2) or changed else changed
    if ((changed and 0x30) == 0) {
        dirty = dirty or (if (composer.changedInstance(impl)) 32 else 16)
    }
    if (composer.shouldExecute(dirty and 1, (dirty and 0x13) != 18)) {
        val columnModifier = Modifier.fillMaxSize()
        val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
        val columnKeyHash = composer.compositeKeyHashCode.hashCode()
        val columnLocals = composer.currentCompositionLocalScope()
        val columnMaterialized = composer.materializeModifier(columnModifier)
        // Each child follows the same node protocol. A layout node is created while inserting and
        // reused otherwise. Then the measure policy, composition locals and key hash are set, the
        // node is reconciled, the modifier is set last, and the node is closed with end(true).
        composer.startReusableNode()
        val nodeConstructor = LayoutNode.Constructor
        if (composer.inserting) {
            composer.createNode(nodeConstructor)
        } else {
            composer.useNode()
        }
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
        val setCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
        Updater.set_impl(composer, columnLocals, setCompositionLocals)
        val setKeyHash = ComposeUiNode.SetCompositeKeyHash
        Updater.set_impl(composer, columnKeyHash, setKeyHash)
        Updater.reconcile_impl(composer)
        val setModifier = ComposeUiNode.SetModifier
        Updater.set_impl(composer, columnMaterialized, setModifier)

        // Banner box, padded below the status bar.
        composer.startReplaceGroup(-208274383)
        val bannerModifier = Modifier.fillMaxWidth(1.0f)
            .windowInsetsPadding(WindowInsetsHolder.current(composer).statusBars)
        val bannerPolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
        val bannerKeyHash = composer.compositeKeyHashCode.hashCode()
        val bannerLocals = composer.currentCompositionLocalScope()
        val bannerMaterialized = composer.materializeModifier(bannerModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeConstructor)
        } else {
            composer.useNode()
        }
        Updater.set_impl(composer, bannerPolicy, setMeasurePolicy)
        Updater.set_impl(composer, bannerLocals, setCompositionLocals)
        Updater.set_impl(composer, bannerKeyHash, setKeyHash)
        Updater.reconcile_impl(composer)
        Updater.set_impl(composer, bannerMaterialized, setModifier)
        TestBuildBanner()
        // end(true) closes the banner's layout node and end(false) closes the replace group opened
        // for it.
        composer.end(true)
        composer.end(false)

        // Content box taking the remaining height; the status bar inset is already consumed.
        val bodyModifier = LayoutWeightElement(1.0f, true).fillMaxWidth(1.0f)
        composer.startReplaceGroup(1655856641)
        // The banner above already padded by the status bar inset. Consuming the same inset here
        // stops the content's own window-insets handling from adding that space a second time.
        val consumedInsets = Modifier.consumeWindowInsets(WindowInsetsHolder.current(composer).statusBars)
        composer.end(false)
        // The weight of 1 gives this box all the height left after the banner, and it fills the
        // full width.
        val contentModifier = bodyModifier.then(consumedInsets)
        val contentPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
        val contentKeyHash = composer.compositeKeyHashCode.hashCode()
        val contentLocals = composer.currentCompositionLocalScope()
        val contentMaterialized = composer.materializeModifier(contentModifier)
        composer.startReusableNode()
        if (composer.inserting) {
            composer.createNode(nodeConstructor)
        } else {
            composer.useNode()
        }
        Updater.set_impl(composer, contentPolicy, setMeasurePolicy)
        Updater.set_impl(composer, contentLocals, setCompositionLocals)
        Updater.set_impl(composer, contentKeyHash, setKeyHash)
        Updater.reconcile_impl(composer)
        Updater.set_impl(composer, contentMaterialized, setModifier)
        // The content lambda gets the impl-related bits of dirty, shifted down into its own
        // changed parameter.
        impl.invoke(composer, (dirty shr 3) and 0xe)
        // The first end closes the content box node and the second closes the column node opened
        // at the start.
        composer.end(true)
        composer.end(true)
    } else {
        composer.skipToGroupEnd()
    }
    val scope = composer.endRestartGroup()
    if (scope != null) {
        scope.block = { c, _ -> WithTestBanner(impl, c as GapComposer, changed or 1) }
    }
}

/**
 * Accepts radixes 2 through 36 inclusive. A radix of 37 or 1 throws IllegalArgumentException, and
 * 36 passes.
 */
fun checkRadix(radix: Int) {
    if (2 > radix || radix >= 37) {
        throw IllegalArgumentException("radix $radix was not in valid range ${IntRange(2, 36)}")
    }
}

/**
 * Whether [position], in root coordinates, lies within the bounds of this attached node.
 */
fun DragAndDropNode.contains(position: Offset): Boolean {
    // Returns false unless both this node and its layout node's inner coordinator tail are
    // attached. The bounds check includes every edge: a node whose root position is (10, 20) and
    // whose size is 100x50 contains x from 10 to 110 and y from 20 to 70.
    if (node.isAttached) {
        val innerCoordinator = requireLayoutNode().nodes.innerCoordinator as InnerNodeCoordinator
        if (innerCoordinator.tail.isAttached) {
            val rootPosition = innerCoordinator.localToRoot(Offset.Zero)
            val left = rootPosition.x
            val top = rootPosition.y
            val nodeSize = size
            val bottom = nodeSize.height + top
            val x = position.x
            if (left <= x && x <= nodeSize.width + left) {
                val y = position.y
                if (top <= y && y <= bottom) {
                    return true
                }
            }
        }
    }
    return false
}

fun currentThreadId(): Long = Thread.currentThread().id

/**
 * Equal chars always match. With ignoreCase, two chars match when their uppercase forms are equal,
 * or failing that, when the lowercase forms of those uppercase chars are equal. The second check
 * catches letters whose uppercase forms differ but fold to the same lowercase letter.
 */
fun Char.equals(other: Char, ignoreCase: Boolean): Boolean {
    if (this == other) return true
    if (!ignoreCase) return false

    val thisUpper = this.uppercaseChar()
    val otherUpper = other.uppercaseChar()

    if (thisUpper == otherUpper) return true

    return thisUpper.lowercaseChar() == otherUpper.lowercaseChar()
}

/**
 * Keeps the width (capped at 262142) and caps the height to what can still be encoded with it.
 */
fun fitPrioritizingWidth(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int): Constraints {
    val minWidth = minWidth.coerceAtMost(262142)
    val maxWidth = if (maxWidth == Constraints.Infinity) Constraints.Infinity else maxWidth.coerceAtMost(262142)
    // An infinite maxWidth makes minWidth the width that picks the tier. For example, maxWidth
    // 10000 falls in the "< 32767" tier, so the height limit is 65534 and a maxHeight of 100000 is
    // capped to 65534. A minWidth of 300000 is first capped to 262142, which is the last tier and
    // leaves 8190 for height.
    val width = if (maxWidth == Constraints.Infinity) minWidth else maxWidth
    val resolution = when {
        width < 8191 -> 262142
        width < 32767 -> 65534
        width < 65535 -> 32766
        width < 262143 -> 8190
        else -> throwInvalidConstraintsSizeException(width)
    }
    val maxHeight = if (maxHeight != Constraints.Infinity) maxHeight.coerceAtMost(resolution) else Constraints.Infinity
    return Constraints(
        minWidth = minWidth,
        maxWidth = maxWidth,
        minHeight = minHeight.coerceAtMost(resolution),
        maxHeight = maxHeight,
    )
}

/**
 * Keeps the height (capped at 262142) and caps the width to what can still be encoded with it.
 */
fun fitPrioritizingHeight(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int): Constraints {
    val minHeight = minHeight.coerceAtMost(262142)
    val maxHeight = if (maxHeight == Constraints.Infinity) Constraints.Infinity else maxHeight.coerceAtMost(262142)
    // This mirrors fitPrioritizingWidth with the axes swapped. For example, maxHeight 5000 is
    // below 8191, so the width limit is 262142 and a maxWidth of 300000 is capped to it.
    val height = if (maxHeight == Constraints.Infinity) minHeight else maxHeight
    val resolution = when {
        height < 8191 -> 262142
        height < 32767 -> 65534
        height < 65535 -> 32766
        height < 262143 -> 8190
        else -> throwInvalidConstraintsSizeException(height)
    }
    val maxWidth = if (maxWidth != Constraints.Infinity) maxWidth.coerceAtMost(resolution) else Constraints.Infinity
    return Constraints(
        minWidth = minWidth.coerceAtMost(resolution),
        maxWidth = maxWidth,
        minHeight = minHeight,
        maxHeight = maxHeight,
    )
}

/**
 * Finds the [SavedStateRegistryOwner] set on this view or on the closest of its ancestors.
 */
@Suppress("WeakerAccess")
fun View.get(): SavedStateRegistryOwner? {
    var currentView: View? = this
    while (currentView != null) {
        val registryOwner =
            currentView.getTag(R.id.view_tree_saved_state_registry_owner)
                    as? SavedStateRegistryOwner
        if (registryOwner != null) {
            return registryOwner
        }

        // The walk moves to the parent this call returns and stops as soon as that parent is not a
        // View. The owner tagged on the closest view wins, and null means no view up to the top
        // had one.
        val parent = BundleCompat.getParentOrViewTreeDisjointParent(currentView)
        currentView = (parent as? View)
    }
    return null
}

/**
 * Returns null when componentName declares no parent. The parent is assumed to be in the same
 * package. When the parent has no parent of its own, Intent.makeMainActivity builds a
 * main/launcher intent for it. Otherwise a plain explicit intent is used.
 */
public fun getParentActivityIntent(context: Context, componentName: ComponentName): Intent? {
    val parentName = getParentActivityName(context, componentName) ?: return null
    val target = ComponentName(componentName.packageName, parentName)
    return if (getParentActivityName(context, target) == null) {
        // If the target parent doesn't itself specify an operational parent,
        // assume it is top of the stack.
        Intent.makeMainActivity(target)
    } else {
        Intent().setComponent(target)
    }
}

/**
 * Looks up the activity through PackageManager, so a component that cannot be found throws
 * NameNotFoundException. The manifest parentActivityName takes precedence, and the meta-data entry
 * is used only when that is absent.
 */
public fun getParentActivityName(context: Context, componentName: ComponentName): String? {
    val activityInfo = context.packageManager.getActivityInfo(
        componentName,
        if (Build.VERSION.SDK_INT >= 29) 269222528 else 787072,
    )
    activityInfo.parentActivityName?.let { return it }
    val metaData = activityInfo.metaData ?: return null
    // For example, ".Settings" in package "a.b" resolves to "a.b.Settings", while a fully
    // qualified name is returned as is.
    val parentName = metaData.getString("android.support.PARENT_ACTIVITY") ?: return null
    // A leading dot means the name is relative to this package.
    return if (parentName[0] == '.') context.packageName + parentName else parentName
}

/**
 * Raises the use count of every surface or of none. If surface i is already closed, surfaces i-1
 * down to 0 are decremented again before the exception is rethrown. For example, a failure at
 * index 2 undoes indices 1 and 0. An empty list does nothing.
 */
@Throws(DeferrableSurface.SurfaceClosedException::class)
fun List<DeferrableSurface>.incrementAll() {
    if (isNotEmpty()) {
        var i = 0
        try {
            while (i < size) {
                get(i).incrementUseCount()
                i++
            }
        } catch (e: DeferrableSurface.SurfaceClosedException) {
            // Undo the increments that already succeeded.
            for (j in i - 1 downTo 0) {
                get(j).decrementUseCount()
            }
            throw e
        }
    }
}

/**
 * Under a Robolectric build fingerprint, this returns true without reading any metadata. Otherwise
 * it reports whether the camera lists the backward-compatible capability, and returns false when
 * no capability list is present.
 */
@Throws(InitializationException::class)
fun CameraDevicesImpl.isBackwardCompatible(cameraId: String): Boolean {
    if (Build.FINGERPRINT == "robolectric") {
        // 3 and 6 are the debug and error levels of android.util.Log, so each message is built
        // only when its level is enabled for the tag.
        if (isLogLevelEnabled(3, "CXCP")) {
            Log.d("CXCP", "isBackwardCompatible method returns true because robolectric build detected.")
        }
        return true
    }

    val characteristics = try {
        val cameraMetadata = awaitCameraMetadata(CameraId(cameraId)) as Camera2CameraMetadata
        cameraMetadata.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
    } catch (e: CameraAccessException) {
        if (isLogLevelEnabled(6, "CXCP")) {
            Log.e("CXCP", "Error while accessing metadata for cameraID: $cameraId", e)
        }
        // A CameraAccessException is logged and rethrown wrapped in InitializationException, which
        // is the only checked exception this function declares.
        throw InitializationException(e)
    }

    return characteristics?.contains(
        CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE
    ) ?: false
}

/** Whether this code point's general category is one of the punctuation categories. */
internal fun Int.isPunctuation(): Boolean {
    val generalCategory = Character.getType(this).toByte()
    // For example, '!' (other punctuation) and '(' (start punctuation) give true, while '$' and
    // '+' are symbols, not punctuation, and give false.
    return when (generalCategory) {
        Character.START_PUNCTUATION,
        Character.END_PUNCTUATION,
        Character.INITIAL_QUOTE_PUNCTUATION,
        Character.FINAL_QUOTE_PUNCTUATION,
        Character.DASH_PUNCTUATION,
        Character.CONNECTOR_PUNCTUATION,
        Character.OTHER_PUNCTUATION -> true
        else -> false
    }
}

/**
 * A fixed set of CameraError values counts as recoverable. Every other value, including one not
 * known here, gives false.
 */
internal fun CameraError.isRecoverableError(): Boolean {
    return when (value) {
        6, 1, 2, 4 -> true
        else -> false
    }
}

/**
 * Combines two Java checks, so no-break spaces, which Character.isWhitespace rejects but
 * Character.isSpaceChar accepts, also count as whitespace.
 */
fun Char.isWhitespace(): Boolean = Character.isWhitespace(this) || Character.isSpaceChar(this)

/**
 * Reads the file at [uri] with its display name and MIME type.
 * Returns null when it can't be opened or is larger than 5 MiB.
 */
@Throws(IOException::class)
fun read(context: Context, uri: Uri): EvidenceFile? {
    val contentResolver = context.contentResolver
    val displayName = contentResolver.query(uri, arrayOf("_display_name"), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0) else null
    }
    // A missing or unreadable display name becomes "file", and a longer name is cut to its first
    // 120 characters.
    val name = displayName?.take(120) ?: "file"
    val type = contentResolver.getType(uri) ?: "application/octet-stream"
    val stream = contentResolver.openInputStream(uri) ?: return null
    val bytes = stream.use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(16384)
        var complete = false
        // Reads in 16 KiB steps and stops once more than 5242880 bytes have been collected. A file
        // of exactly 5242880 bytes still reaches end of stream and is returned, while one byte
        // more ends the loop with complete false, and the result is null.
        do {
            val read = input.read(buffer)
            if (read < 0) {
                complete = true
                break
            }
            output.write(buffer, 0, read)
        } while (output.size() <= 5242880)
        // Only a read that reached end of stream yields bytes. Both the cursor and the stream are
        // closed by use, even when the size limit is hit.
        if (complete) output.toByteArray() else null
    } ?: return null
    return EvidenceFile(name, bytes, type)
}

/**
 * Returns a copy of response whose body keeps only the original content type and length. The
 * original body object is not closed here.
 */
fun stripBody(response: Response): Response {
    val builder = response.newBuilder()
    val body: ResponseBody = response.body
    builder.body = UnreadableResponseBody(body.contentType(), body.contentLength())
    return builder.build()
}

/**
 * Maps a CameraError value to a camera state error code. Several error values share one code, and
 * any value not listed throws IllegalArgumentException.
 */
internal fun CameraError.toCameraStateError(): AutoValue_CameraState_StateError {
    val code = when (value) {
        0, 5, 7, 8, 11, 12, 13 -> 6
        1, 6 -> 2
        2 -> 1
        3 -> 5
        4 -> 3
        9 -> 4
        10 -> 7
        else -> throw IllegalArgumentException("Unexpected CameraError: $this")
    }
    return AutoValue_CameraState_StateError(code)
}

/**
 * A null bundle writes nothing at all, so the field is simply absent. Otherwise the bundle is
 * written between a field header and its length fix-up.
 */
fun writeBundle(parcel: Parcel, fieldId: Int, bundle: Bundle?) {
    if (bundle == null) return
    val start = parcel.beginObjectHeader(fieldId)
    parcel.writeBundle(bundle)
    parcel.finishObjectHeader(start)
}

/**
 * Like writeBundle: null writes nothing, and otherwise the parcelable writes itself with flags
 * inside a length-prefixed field.
 */
fun writeParcelable(parcel: Parcel, fieldId: Int, parcelable: Parcelable?, flags: Int) {
    if (parcelable == null) return
    val start = parcel.beginObjectHeader(fieldId)
    parcelable.writeToParcel(parcel, flags)
    parcel.finishObjectHeader(start)
}

/**
 * Like writeBundle: null writes nothing, and otherwise the string is wrapped in a length-prefixed
 * field.
 */
fun writeString(parcel: Parcel, value: String?, fieldId: Int) {
    if (value == null) return
    val start = parcel.beginObjectHeader(fieldId)
    parcel.writeString(value)
    parcel.finishObjectHeader(start)
}

/**
 * Writes the element count, then for each element either a 0 for null, or a size int followed by
 * that element's data. The field length covers the count and all entries.
 */
fun writeTypedArray(
    parcel: Parcel,
    fieldId: Int,
    parcelables: Array<out Parcelable?>?,
    parcelableFlags: Int
) {
    if (parcelables == null) return
    val start = parcel.beginObjectHeader(fieldId)
    val N: Int = parcelables.size
    parcel.writeInt(N)
    for (element in parcelables) {
        if (element == null) {
            parcel.writeInt(0)
        } else {
            // The 1 is overwritten with the element's size once it is written.
            val sizePosition = parcel.dataPosition()
            parcel.writeInt(1)
            val dataStart = parcel.dataPosition()
            element.writeToParcel(parcel, parcelableFlags)
            val dataEnd = parcel.dataPosition()
            // The writer steps back to overwrite the placeholder with the byte count the element
            // produced, then returns to the end. For example, an element that writes 12 bytes
            // leaves 12 before its data.
            parcel.setDataPosition(sizePosition)
            parcel.writeInt(dataEnd - dataStart)
            parcel.setDataPosition(dataEnd)
        }
    }
    parcel.finishObjectHeader(start)
}

/**
 * Same layout as writeTypedArray, except that every item is written with flags 0.
 */
fun writeTypedList(parcel: Parcel, fieldId: Int, list: List<Parcelable?>?) {
    if (list == null) return
    val start = parcel.beginObjectHeader(fieldId)
    val N: Int = list.size
    parcel.writeInt(N)
    for (i in 0 until N) {
        val item = list[i]
        if (item == null) {
            parcel.writeInt(0)
        } else {
            // The 1 is overwritten with the item's size once it is written.
            val sizePosition = parcel.dataPosition()
            parcel.writeInt(1)
            val dataStart = parcel.dataPosition()
            item.writeToParcel(parcel, 0)
            val dataEnd = parcel.dataPosition()
            parcel.setDataPosition(sizePosition)
            parcel.writeInt(dataEnd - dataStart)
            parcel.setDataPosition(dataEnd)
        }
    }
    parcel.finishObjectHeader(start)
}

/** Writes a field header with a length placeholder and returns where the field data starts. */
fun Parcel.beginObjectHeader(fieldId: Int): Int {
    // The upper 16 bits are all set, unlike writeShortHeader, which stores a size there. This
    // tells a reader that the length follows in the next int. fieldId must fit in the low 16 bits,
    // because it is ORed in.
    writeInt((0xffff0000.toInt() or fieldId))
    writeInt(0) // length, filled in by finishObjectHeader
    return dataPosition()
}

/** Fills in the length placeholder of the header that ends at [start]. */
fun Parcel.finishObjectHeader(start: Int) {
    val end = dataPosition()
    // The placeholder is the int just before start. For example, a header written at 100 puts the
    // id at 100 and the placeholder at 104, so start is 108. Data ending at 140 gives a length of
    // 32, written at 104, and the position returns to 140.
    setDataPosition(start - 4)
    val length = end - start
    writeInt(length)
    setDataPosition(end)
}

/** Writes a field header that carries the data size in its upper 16 bits. */
fun Parcel.writeShortHeader(fieldId: Int, dataSize: Int) {
    // For example, fieldId 3 with dataSize 8 gives 0x00080003. Both values must fit in 16 bits, or
    // they overlap or lose bits.
    writeInt((fieldId or (dataSize shl 16)))
}

/**
 * Parses json strictly, with the same trailing-text check as decode. Unlike decode, parse failures
 * are not caught and reach the caller. The four fields are read with string in the order id, read,
 * admin, write.
 */
fun decodeOwnMailbox(json: String): OwnMailbox {
    val parsed = Json.parse(json)
    val fields = asObject(parsed)
    return OwnMailbox(
        string("id", fields),
        string("read", fields),
        string("admin", fields),
        string("write", fields),
    )
}
