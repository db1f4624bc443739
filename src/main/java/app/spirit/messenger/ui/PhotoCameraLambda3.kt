/*
 * Routes a single invocation argument to one of four unrelated bodies, using four captured slots,
 * a flag and a case number. The camera case starts a provider lookup and returns the dispose
 * registration made on its scope argument. The tap case reacts to an offset. The navigation case
 * marks two caller-owned refs and pops an entry. The default case compares per-mailbox markers
 * with the shown peek boxes, reports through two refs and returns an updated list. Callers get
 * results only through the return value and the Ref objects they passed in.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.text.HandleState
import androidx.compose.foundation.text.LegacyTextFieldState
import androidx.compose.foundation.text.selection.TextFieldSelectionManager
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavBackStackEntryState
import androidx.navigation.internal.NavControllerImpl
import app.spirit.messenger.notify.PeekBox
import androidx.core.content.ContextCompat
import kotlin.collections.ArrayDeque
import androidx.camera.core.impl.utils.futures.ChainingListenableFuture
import kotlin.jvm.internal.Ref

/**
 * One-argument callbacks sharing a class; [caseId] picks the body:
 * 0 binds the photo camera, 1 handles a tap on a text field,
 * 2 pops a back-stack entry, any other value refreshes peek boxes.
 */
class PhotoCameraLambda3(
    val first: Any?,
    val second: Any?,
    val flag: Boolean,
    val third: Any?,
    val fourth: Any?,
    val caseId: Byte,
) : (Any?) -> Any? {

    /**
     * Puts markers first, changedRef second, enabled in the flag, kindRef third and excludedIds
     * fourth. It uses case 3, so invoke takes the default branch.
     */
    constructor(
        markers: Map<*, *>,
        enabled: Boolean,
        changedRef: Ref.BooleanRef,
        kindRef: Ref.CharRef,
        excludedIds: Set<*>,
    ) : this(markers, changedRef, enabled, kindRef, excludedIds, 3)

    /**
     * Puts the two refs in the first slots, saveState in the flag and savedStates fourth. Case 2
     * then hands saveState to popEntryFromBackStack.
     */
    constructor(
        poppedRef: Ref.BooleanRef,
        receivedRef: Ref.BooleanRef,
        impl: NavControllerImpl,
        saveState: Boolean,
        savedStates: ArrayDeque<*>,
    ) : this(poppedRef, receivedRef, saveState, impl, savedStates, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        return when (caseId.toInt()) {
            0 -> {
                val context = first as Context
                val view = second as PreviewView
                val capture = third as ImageCapture
                val cameraUnavailable = fourth as MutableState<Boolean>
                // The argument is the effect scope, so this branch returns the result of
                // scope.onDispose.
                val scope = arg as DisposableEffectScope
                // If the context is not a LifecycleOwner, no listener is added. Dispose is still
                // registered and finds providerRef empty.
                val owner = context as? LifecycleOwner
                val future = ProcessCameraProvider.getInstance(context) as ChainingListenableFuture<*, *>
                val providerRef = Ref.ObjectRef<ProcessCameraProvider?>()
                if (owner != null) {
                    // The binder runs on the executor from getMainExecutor after the future
                    // completes, and it writes the provider into providerRef.
                    future.addListener(
                        PhotoCameraBinder(
                            scope,
                            providerRef,
                            future,
                            view,
                            owner,
                            flag,
                            capture,
                            cameraUnavailable,
                        ),
                        ContextCompat.getMainExecutor(context),
                    )
                }
                // Unbinds when the effect leaves composition. If that happens before the listener
                // ran, providerRef is still null and nothing is unbound. Any exception from
                // unbindAll is swallowed.
                scope.onDispose {
                    runCatching { providerRef.element?.unbindAll() }
                }
            }
            1 -> {
                val state = first as LegacyTextFieldState
                val focusRequester = second as FocusRequester
                val manager = third as TextFieldSelectionManager
                val offsetMapping = fourth as OffsetMapping
                val offset = arg as Offset
                // A tap on an unfocused field only requests focus. A focused field shows the
                // keyboard again and, when flag is set, goes on to move the cursor or clear the
                // selection.
                if (!state.hasFocus) {
                    focusRequester.requestFocus()
                } else {
                    state.keyboardController?.show()
                }
                if (state.hasFocus && flag) {
                    // Outside selection mode the tap places the cursor. In selection mode the
                    // offset goes to manager.deselect instead.
                    if (state.handleState != HandleState.Selection) {
                        val layoutResult = state.layoutResult
                        // Without a layout result the tap offset cannot be mapped to a character,
                        // so the tap changes nothing.
                        if (layoutResult != null) {
                            // Place the cursor at the tapped position.
                            val cursor = offsetMapping.transformedToOriginal(
                                layoutResult.getOffsetForPosition(offset, true)
                            )
                            // getOffsetForPosition works on transformed text, so
                            // transformedToOriginal maps the index back. The collapsed range is
                            // then written through onValueChange.
                            state.onValueChange.invoke(
                                state.processor.value
                                    .copy(selection = TextRange(cursor, cursor))
                            )
                            // The cursor handle is shown only when the text is non-empty. An empty
                            // field keeps its earlier handle state.
                            if (state.processor.value.text.isNotEmpty()) {
                                state.handleState = HandleState.Cursor
                            }
                        }
                    } else {
                        manager.deselect(offset)
                    }
                }
                Unit
            }
            2 -> {
                val poppedRef = first as Ref.BooleanRef
                val receivedRef = second as Ref.BooleanRef
                val impl = third as NavControllerImpl
                val savedStates = fourth as ArrayDeque<NavBackStackEntryState>
                val entry = arg as NavBackStackEntry
                // Both refs are set to true before the pop, so they stay true even if
                // popEntryFromBackStack throws.
                poppedRef.element = true
                receivedRef.element = true
                impl.popEntryFromBackStack(entry, flag, savedStates)
                Unit
            }
            else -> {
                val markers = first as Map<String, String>
                val changedRef = second as Ref.BooleanRef
                val kindRef = third as Ref.CharRef
                val excludedIds = fourth as Set<String>
                val boxes = arg as List<PeekBox>
                // Mailboxes whose non-empty marker differs from the box currently shown.
                val changed = LinkedHashMap<String, String>()
                // Empty markers are skipped. A key counts as changed when no box has that mailbox
                // id or when the box's marker differs. For example, markers {a=x, b=, c=y} with
                // boxes a(x) and c(z) give changed = {c=y}.
                for ((key, value) in markers) {
                    if (value.isNotEmpty()) {
                        val box = boxes.firstOrNull { it.mailboxId == key }
                        if (box?.marker != value) {
                            changed[key] = value
                        }
                    }
                }
                val changedIds = changed.keys
                // changedRef is true only when flag is set and at least one mailbox changed.
                changedRef.element = flag && changedIds.isNotEmpty()
                val kinds = boxes.filter { it.mailboxId in changedIds }.map { it.kind }
                // Chooses one kind from the changed boxes by priority: 'o', then 'u', otherwise
                // 'm'. The result is also 'm' when no shown box changed, because changed mailboxes
                // without a box contribute no kind.
                kindRef.element = if ('o' in kinds) 'o' else if ('u' in kinds) 'u' else 'm'
                // The returned list drops excluded mailboxes and copies every marker in markers
                // onto its box. This includes empty markers, which were ignored when detecting
                // changes.
                boxes.filter { it.mailboxId !in excludedIds }.map { box ->
                    val marker = markers[box.mailboxId]
                    if (marker != null) box.copy(marker = marker) else box
                }
            }
        }
    }
}
