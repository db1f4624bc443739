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
import androidx.compose.foundation.`GestureNodeKt$$ExternalSyntheticLambda0`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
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
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.viewinterop.AndroidView_androidKt
import androidx.core.os.BundleCompat
import app.spirit.calls.`WebRtcAudioEngine$$ExternalSyntheticLambda6`
import app.spirit.ui.components.SpiritAppComponentsKt
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.onboarding.IntroScreensActions
import app.spirit.ui.screens.onboarding.PinPurpose
import app.spirit.ui.screens.onboarding.PinSetupUiState
import app.spirit.ui.screens.onboarding.`SecurityScreensKt$WhenMappings`
import app.spirit.ui.screens.onboarding.VerifyScreensKt
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritThemeKt
import app.spirit.ui.theme.SpiritTypeScale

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
                    val boxModifier = ColumnScopeInstance.`weight$default`(column, SizeKt.fillMaxWidth(Modifier, 1.0f))
                    // Builds a Box node by hand. On a new or reused LayoutNode it sets the measure
                    // policy, composition locals and key hash, reconciles, and then sets the
                    // materialized modifier. The notice box and the button column below repeat the
                    // same sequence.
                    val boxPolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.TopStart, false)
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
                    val fillSize = SizeKt.FillWholeMaxSize
                    AndroidView_androidKt.AndroidView(factory as Function1<*, *>, fillSize, null, composer, 48)
                    // The notice is drawn over the preview inside the same box. Each branch opens
                    // a replace group with its own key, and the shared end(false) below closes
                    // whichever one was opened, keeping the group structure balanced.
                    if (cameraUnavailable.value) {
                        composer.startReplaceGroup(1788587811)
                        val noticePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Center, false)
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
                        SpiritAppComponentsKt.SpiritNotice("The camera isn't available.", null, null, null, composer, 6, 14)
                        // Closes the notice box node. The end(false) after the branch closes the
                        // replace group, and the end(true) that follows closes the preview box.
                        composer.end(true)
                    } else {
                        composer.startReplaceGroup(-391588113)
                    }
                    composer.end(false)
                    composer.end(true)
                    // Button row below the preview.
                    val buttonModifier = SizeKt.padding_3ABfNKs(SizeKt.fillMaxWidth(Modifier, 1.0f), 16.0f)
                    val columnPolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Start, composer, 0)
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
                    BundleCompat.SpiritPrimaryButton("Take photo", onTake as Function0<*>, null, enabled, taking, false,
                        composer, 196614, 4)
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
                    SpiritAppComponentsKt.SpiritCentered(
                        ImageKt.`scroll$default`(Modifier, ImageKt.rememberScrollState(composer), true),
                        Expect_jvmKt.rememberComposableLambda(
                            1743665354,
                            PhotoCameraLambda5(title, state, onSubmit, onPinChange, buttonLabel, onCardAction, 2),
                            composer,
                        ),
                        composer,
                        48,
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
                    SpiritAppComponentsKt.SpiritFormColumn(
                        SizeKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 16.0f, 0.0f, 40.0f, 5),
                        Expect_jvmKt.rememberComposableLambda(
                            -1331160447,
                            PhotoCameraLambda5(title, state, onSubmit, onPinChange, buttonLabel, onCardAction, 3),
                            composer,
                        ),
                        composer,
                        54,
                        0,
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
                        titleSemantics = IntroScreensActions(11)
                        composer.updateRememberedValue(titleSemantics)
                    }
                    val titleModifier = SemanticsModifierKt.semantics(Modifier, false, titleSemantics as Function1<*, *>)
                    BasicTextKt.BasicText_RWo7tUw(
                        title,
                        titleModifier,
                        SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.display, SpiritColors.textPrimary),
                        0, false, 0, 0, composer, 0, 1016,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 8.0f))
                    val purpose = state.purpose
                    val progress = state.progress
                    val submitting = state.submitting
                    val stage = state.stage
                    // The purpose ordinal is mapped through the shared switch table. Only a mapped
                    // value of 1 gets the first explanation; every other purpose gets the second.
                    val explanation = when (`SecurityScreensKt$WhenMappings`.`$EnumSwitchMapping$0`[purpose.ordinal]) {
                        1 -> "Spirit now asks for a PIN every time it opens. Your account and contacts stay as they are."
                        else -> "You'll enter it every time you open Spirit. It's separate from your backup password."
                    }
                    BasicTextKt.BasicText_RWo7tUw(
                        explanation,
                        null,
                        SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        0, false, 0, 0, composer, 0, 1018,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 24.0f))
                    val pin = state.pin
                    // Stage 0 labels the field as the current PIN. Every other stage uses the
                    // label with the length rule.
                    val pinLabel = if (stage == 0) "Current PIN" else "PIN (at least 6 digits)"
                    val lockIcon = SpiritIconPaths.Lock
                    val transformation = PasswordVisualTransformation()
                    // The field is disabled while a submission runs, so the PIN cannot change
                    // mid-submission.
                    val fieldEnabled = !submitting
                    val options = KeyboardOptions(0, 8, 7, 115)
                    val submitChanged = composer.changed(onSubmit)
                    var onDone = composer.rememberedValue()
                    // The keyboard done action is rebuilt only when onSubmit changes. Pressing
                    // done calls the same onSubmit as the button.
                    if (submitChanged || onDone === Composer.Empty) {
                        onDone = { _: KeyboardActionScope -> onSubmit() }
                        composer.updateRememberedValue(onDone)
                    }
                    val actions = KeyboardActions(onDone as Function1<*, *>, null, null, 62)
                    val error = state.error
                    val pinChanged = composer.changed(onPinChange)
                    var onValueChange = composer.rememberedValue()
                    // The wrapper around onPinChange is rebuilt only when onPinChange changes, the
                    // same way.
                    if (pinChanged || onValueChange === Composer.Empty) {
                        onValueChange = `GestureNodeKt$$ExternalSyntheticLambda0`(onPinChange, 6)
                        composer.updateRememberedValue(onValueChange)
                    }
                    BundleCompat.SpiritTextField(pin, onValueChange as Function1<*, *>, pinLabel, lockIcon, null,
                        options, actions, transformation, error, fieldEnabled, null, composer, 196608, 0, 1040)
                    // Each of the three optional sections opens a replace group with its own key
                    // when shown, or a shared empty group when not. The following end(false)
                    // closes it, so later content keeps stable positions. The card shows at stage
                    // 1 for every purpose except Change.
                    if (stage == 1 && purpose != PinPurpose.Change) {
                        composer.startReplaceGroup(-1166379451)
                        SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 20.0f))
                        SpiritAppComponentsKt.SpiritCard(
                            null,
                            Expect_jvmKt.rememberComposableLambda(-2145602393, ChatRouteActions(state, onCardAction, 15), composer),
                            composer,
                            48,
                            1,
                        )
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    // The caution notice shows only when restoring at stage 2.
                    if (purpose == PinPurpose.Restore && stage == 2) {
                        composer.startReplaceGroup(-1165191531)
                        SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 16.0f))
                        SpiritAppComponentsKt.SpiritNotice(
                            "Use Spirit on one phone at a time. After restoring, erase Spirit from your old phone.",
                            null, SpiritNoticeTone.Caution, null, composer, 390, 10,
                        )
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    // The progress line needs both an active submission and a non-null progress
                    // value. state.slow is passed through to it.
                    if (submitting && progress != null) {
                        composer.startReplaceGroup(-1164895667)
                        SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 16.0f))
                        VerifyScreensKt.SpiritProgressLine(0, composer, null, progress, state.slow)
                    } else {
                        composer.startReplaceGroup(-1192135615)
                    }
                    composer.end(false)
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier, 24.0f))
                    // While submitting, the button is disabled and shows progress. For example,
                    // submitting true gives enabled false and loading true.
                    val busy = state.submitting
                    BundleCompat.SpiritPrimaryButton(buttonLabel, onSubmit, null, !busy, busy, false, composer, 0, 36)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
