/*
 * Emits one of two screens from the values captured at construction: a camera preview with a
 * capture button, or a PIN setup form built in three nested layers. Case 1 adds scrolling and
 * centring and wraps case 2 as remembered content. Case 2 adds padding and a form column and wraps
 * case 3. Case 3 lays out the title, explanation, PIN field, optional card, notice, progress line
 * and submit button. The camera case builds its layout nodes by hand through the composer. It
 * reads two shared MutableState values: the binder sets cameraUnavailable, and the take action
 * receives both busy and cameraUnavailable.
 */
package app.spirit.messenger.ui

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.view.PreviewView
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.os.BundleCompat
import app.spirit.calls.`WebRtcAudioEngine$$ExternalSyntheticLambda6`
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.screens.onboarding.SpiritProgressLine
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.style
import app.spirit.ui.theme.SpiritTypeScale
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.components.SpiritToggle

/**
 * Composable content sharing a class; [caseId] picks the body: 0 is the camera
 * preview with its "Take photo" button, 1 to 3 build the PIN setup screen.
 */
class PhotoCameraLambda5 private constructor(
    val caseId: Byte,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Function<*>,
    val sixth: Any?,
) : (Any?, Any?, Any?) -> Any? {

    /**
     * Stores the arguments in parameter order, with onPhoto fifth and busy sixth, under case 0.
     */
    constructor(
        view: PreviewView,
        cameraUnavailable: MutableState<Boolean>,
        capture: ImageCapture,
        context: Context,
        onPhoto: Function2<*, *, *>,
        busy: MutableState<Boolean>,
    ) : this(0, view, cameraUnavailable, capture, context, onPhoto, busy)

    /**
     * Stores onPinChange third, buttonLabel fourth, onCardAction fifth and onSubmit sixth. caseId
     * must be 1, 2 or 3, because case 0 reads the slots as camera values and any value above 3
     * falls into the case 3 body.
     */
    constructor(
        title: String,
        state: PinSetupUiState,
        onSubmit: Function0<Unit>,
        onPinChange: Function1<*, *>,
        buttonLabel: String,
        onCardAction: Function1<*, *>,
        caseId: Byte,
    ) : this(caseId, title, state, onPinChange, buttonLabel, onCardAction, onSubmit)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(scopeArg: Any?, composerArg: Any?, changedArg: Any?): Any? {
        when (caseId.toInt()) {
            0 -> {
                val view = first as PreviewView
                val cameraUnavailable = second as MutableState<Boolean>
                val capture = third as ImageCapture
                val context = fourth as Context
                val onPhoto = fifth as Function2<*, *, *>
                val busy = sixth as MutableState<Boolean>
                val column = scopeArg as ColumnScopeInstance
                val composer = composerArg as GapComposer
                var changed = changedArg as Int
                // When the caller left the scope bits unset, the column scope is compared
                // directly. The code records 4 if composer.changed reports a change and 2 if not,
                // so the skip check below sees a settled value.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(column)) 4 else 2)
                }
                // The body runs when shouldExecute allows it. Otherwise skipToGroupEnd keeps the
                // output from the previous pass.
                if (composer.shouldExecute(changed and 1, (changed and 0x13) != 18)) {
                    // Preview area taking the remaining height.
                    val boxModifier = with(column) { Modifier.fillMaxWidth().weight(1.0f) }
                    // Builds a Box node by hand. On a new or reused LayoutNode it sets the measure
                    // policy, composition locals and key hash, reconciles, and then sets the
                    // materialized modifier. The notice box and the button column below repeat the
                    // same sequence.
                    val boxPolicy = maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
                    // The key hash and the current locals are read before startReusableNode, so
                    // they describe this call site rather than the child node.
                    val boxHash = composer.compositeKeyHashCode.hashCode()
                    val boxLocals = composer.currentCompositionLocalScope()
                    val boxMaterialized = AbsoluteAlignment.materializeModifier(composer, boxModifier)
                    composer.startReusableNode()
                    val constructor = LayoutNode.Constructor
                    // A node is created only while inserting. On later passes the existing node is
                    // used and the setters below update it.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater.set_impl(composer, boxPolicy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, boxLocals, setLocals)
                    val setHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.set_impl(composer, boxHash, setHash)
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater.set_impl(composer, boxMaterialized, setModifier)
                    // The factory is rebuilt only when a different PreviewView instance arrives,
                    // so AndroidView keeps hosting the same view across recompositions. The
                    // factory ignores its Context argument and returns the captured view.
                    val viewChanged = composer.changedInstance(view)
                    var factory = composer.rememberedValue()
                    if (viewChanged || factory === Composer.Empty) {
                        factory = { _: Context -> view }
                        composer.updateRememberedValue(factory)
                    }
                    val fillSize = Modifier.fillMaxSize()
                    AndroidView(factory as (Context) -> PreviewView, fillSize)
                    // The notice is drawn over the preview inside the same box. Each branch opens
                    // a replace group with its own key, and the shared end(false) below closes
                    // whichever one was opened, keeping the group structure balanced.
                    if (cameraUnavailable.value) {
                        composer.startReplaceGroup(1788587811)
                        val noticePolicy = maybeCachedBoxMeasurePolicy(Alignment.Center, false)
                        val noticeHash = composer.compositeKeyHashCode.hashCode()
                        val noticeLocals = composer.currentCompositionLocalScope()
                        val noticeModifier = AbsoluteAlignment.materializeModifier(composer, fillSize)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(constructor)
                        } else {
                            composer.useNode()
                        }
                        Updater.set_impl(composer, noticePolicy, setMeasurePolicy)
                        Updater.set_impl(composer, noticeLocals, setLocals)
                        Updater.set_impl(composer, noticeHash, setHash)
                        Updater.reconcile_impl(composer)
                        Updater.set_impl(composer, noticeModifier, setModifier)
                        SpiritNotice("The camera isn't available.")
                        // Closes the notice box node. The end(false) after the branch closes the
                        // replace group, and the end(true) that follows closes the preview box.
                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(-391588113)
                    }
                    composer.end(false)
                    composer.end(true)
                    // Button row below the preview.
                    val buttonModifier = Modifier.fillMaxWidth().padding(16.dp)
                    val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val columnHash = composer.compositeKeyHashCode.hashCode()
                    val columnLocals = composer.currentCompositionLocalScope()
                    val columnMaterialized = AbsoluteAlignment.materializeModifier(composer, buttonModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, columnPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, columnLocals, setLocals)
                    Updater.set_impl(composer, columnHash, setHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, columnMaterialized, setModifier)
                    // taking drives the button's progress display. enabled also needs the camera
                    // to be available: busy false with cameraUnavailable true gives a disabled,
                    // idle button.
                    val taking = busy.value
                    val enabled = !busy.value && !cameraUnavailable.value
                    // The non-short-circuit or makes every changed check run on every pass, so the
                    // composer reads its slots in the same order each time.
                    val inputsChanged = composer.changedInstance(capture) or composer.changedInstance(context) or
                        composer.changed(onPhoto)
                    var onTake = composer.rememberedValue()
                    // The take action is recreated only when capture, context or onPhoto change.
                    // Otherwise the remembered instance is reused.
                    if (inputsChanged || onTake === Composer.Empty) {
                        onTake = `WebRtcAudioEngine$$ExternalSyntheticLambda6`(capture, context, busy, onPhoto, cameraUnavailable, 5.toByte())
                        composer.updateRememberedValue(onTake)
                    }
                    SpiritPrimaryButton("Take photo", onTake as () -> Unit, enabled = enabled, loading = taking)
                    // Closes the button column node opened above.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val title = first as String
                val state = second as PinSetupUiState
                val onSubmit = sixth as Function0<Unit>
                val onPinChange = third as Function1<*, *>
                val buttonLabel = fourth as String
                val onCardAction = fifth as Function1<*, *>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                // Wraps case 2 in a scrolling, centred container. rememberComposableLambda keeps
                // one lambda under this key and refreshes the values it captures, so the inner
                // content is not rebuilt from scratch.
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    SpiritCentered(
                        Modifier.verticalScroll(rememberScrollState()),
                        rememberComposableLambda(
                            1743665354,
                            PhotoCameraLambda5(title, state, onSubmit, onPinChange, buttonLabel, onCardAction, 2),
                            composer,
                        ) as BoxScope.() -> Unit,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            2 -> {
                val title = first as String
                val state = second as PinSetupUiState
                val onSubmit = sixth as Function0<Unit>
                val onPinChange = third as Function1<*, *>
                val buttonLabel = fourth as String
                val onCardAction = fifth as Function1<*, *>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // Hands case 3, the field list, to the padded form column, again through a
                    // remembered lambda with its own key.
                    SpiritFormColumn(
                        Modifier.padding(top = 16.dp, bottom = 40.dp),
                        rememberComposableLambda(
                            -1331160447,
                            PhotoCameraLambda5(title, state, onSubmit, onPinChange, buttonLabel, onCardAction, 3),
                            composer,
                        ) as ColumnScope.() -> Unit,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val title = first as String
                val state = second as PinSetupUiState
                val onSubmit = sixth as Function0<Unit>
                val onPinChange = third as Function1<*, *>
                val buttonLabel = fourth as String
                val onCardAction = fifth as Function1<*, *>
                val composer = composerArg as GapComposer
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 0x11) != 16)) {
                    // The title's semantics block is built from a constant only, so it is created
                    // once and reused.
                    var titleSemantics = composer.rememberedValue()
                    if (titleSemantics === Composer.Empty) {
                        titleSemantics = { p: SemanticsPropertyReceiver -> p.heading() }
                        composer.updateRememberedValue(titleSemantics)
                    }
                    val titleModifier = Modifier.semantics(false, titleSemantics as SemanticsPropertyReceiver.() -> Unit)
                    BasicText(
                        title,
                        titleModifier,
                        style(SpiritTypeScale.display, SpiritColors.textPrimary),
                    )
                    Spacer(Modifier.height(8.dp))
                    val purpose = state.purpose
                    val progress = state.progress
                    val submitting = state.submitting
                    val stage = state.stage
                    // The purpose ordinal is mapped through the shared switch table. Only a mapped
                    // value of 1 gets the first explanation; every other purpose gets the second.
                    val explanation = when (if (purpose == PinPurpose.Migration) 1 else 0) {
                        1 -> "Spirit now asks for a PIN every time it opens. Your account and contacts stay as they are."
                        else -> "You'll enter it every time you open Spirit. It's separate from your backup password."
                    }
                    BasicText(
                        explanation,
                        Modifier,
                        style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                    )
                    Spacer(Modifier.height(24.dp))
                    val pin = state.pin
                    // Stage 0 labels the field as the current PIN. Every other stage uses the
                    // label with the length rule.
                    val pinLabel = if (stage == 0) "Current PIN" else "PIN (at least 6 digits)"
                    val lockIcon = SpiritIconPaths.Lock
                    val transformation = PasswordVisualTransformation()
                    // The field is disabled while a submission runs, so the PIN cannot change
                    // mid-submission.
                    val fieldEnabled = !submitting
                    val options = KeyboardOptions(keyboardType = KeyboardType.NumberPassword, imeAction = ImeAction.Done)
                    val submitChanged = composer.changed(onSubmit)
                    var onDone = composer.rememberedValue()
                    // The keyboard done action is rebuilt only when onSubmit changes. Pressing
                    // done calls the same onSubmit as the button.
                    if (submitChanged || onDone === Composer.Empty) {
                        onDone = { _: KeyboardActionScope -> onSubmit() }
                        composer.updateRememberedValue(onDone)
                    }
                    val actions = KeyboardActions(onDone = onDone as KeyboardActionScope.() -> Unit)
                    val error = state.error
                    val pinChanged = composer.changed(onPinChange)
                    var onValueChange = composer.rememberedValue()
                    // The wrapper around onPinChange is rebuilt only when onPinChange changes, the
                    // same way.
                    if (pinChanged || onValueChange === Composer.Empty) {
                        onValueChange = { v: String -> (onPinChange as (String) -> Unit)(v) }
                        composer.updateRememberedValue(onValueChange)
                    }
                    SpiritTextField(pin, onValueChange as (String) -> Unit, pinLabel, lockIcon, Modifier,
                        options, actions, transformation, error, fieldEnabled, null)
                    // Each of the three optional sections opens a replace group with its own key
                    // when shown, or a shared empty group when not. The following end(false)
                    // closes it, so later content keeps stable positions. The card shows at stage
                    // 1 for every purpose except Change.
                    if (stage == 1 && purpose != PinPurpose.Change) {
                        composer.startReplaceGroup(-1166379451)
                        Spacer(Modifier.height(20.dp))
                        SpiritCard(
                            Modifier,
                            rememberComposableLambda(-2145602393, { _: Any?, _: Any?, _: Any? -> SpiritToggle(state.wipeAfterTen, onCardAction as (Boolean) -> Unit, "Erase after 10 wrong PINs") }, composer) as ColumnScope.() -> Unit,
                        )
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    // The caution notice shows only when restoring at stage 2.
                    if (purpose == PinPurpose.Restore && stage == 2) {
                        composer.startReplaceGroup(-1165191531)
                        Spacer(Modifier.height(16.dp))
                        SpiritNotice(
                            "Use Spirit on one phone at a time. After restoring, erase Spirit from your old phone.",
                            Modifier, SpiritNoticeTone.Caution, null,
                        )
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    // The progress line needs both an active submission and a non-null progress
                    // value. state.slow is passed through to it.
                    if (submitting && progress != null) {
                        composer.startReplaceGroup(-1164895667)
                        Spacer(Modifier.height(16.dp))
                        SpiritProgressLine(progress, state.slow)
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    Spacer(Modifier.height(24.dp))
                    // While submitting, the button is disabled and shows progress. For example,
                    // submitting true gives enabled false and loading true.
                    val busy = state.submitting
                    SpiritPrimaryButton(buttonLabel, onSubmit, enabled = !busy, loading = busy)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
