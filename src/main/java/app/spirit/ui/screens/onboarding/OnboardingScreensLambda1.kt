/*
 * Renders the username step of onboarding with the same three-level nesting as the discoverability
 * screen. The classId 1 body scrolls and centres a classId 0 body, which pads a form column around
 * the classId 2 content. The content shows a title, a hint, a text field bound to state.input and
 * onInputChange, a rules caption, and a Continue button that calls onContinue. The keyboard action
 * for the field is built from state and onContinue. Validation results arrive in state as
 * formatError and submitError. This code only chooses which error to show and what Boolean the
 * button receives.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.components.SpiritTextField
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec
import app.spirit.ui.theme.style

// One class for several composable bodies of the username screen; classId picks the body.
class OnboardingScreensLambda1(
    val state: CreateUsernameUiState,
    val onContinue: () -> Unit,
    val onInputChange: (String) -> Unit,
    val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(
        receiver: Any?,
        composerParam: Any?,
        flagsParam: Any?,
    ): Any? {
        val companion = Modifier
        when (classId.toInt()) {
            0 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                // Same skip test as the other bodies: for flags 16 the comparison is false, for
                // flags 17 it is true. When shouldExecute refuses, skipToGroupEnd keeps the
                // previous output.
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val content = rememberComposableLambda(
                        1782311241,
                        OnboardingScreensLambda1(state, onContinue, onInputChange, 2),
                        composer,
                    )
                    SpiritFormColumn(Modifier.padding(top = 16.dp, bottom = 40.dp)) { content(this) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            1 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // The outermost body makes the form scroll vertically with a scroll state
                    // remembered in the composition, and puts the classId 0 body inside it.
                    val content = rememberComposableLambda(
                        -1186481390,
                        OnboardingScreensLambda1(state, onContinue, onInputChange, 0),
                        composer,
                    )
                    SpiritCentered(companion.verticalScroll(rememberScrollState())) { content(this) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    var semanticsBlock = composer.rememberedValue()
                    // Composer.Empty is held in a local because both remembered slots below
                    // compare against it to detect a slot that was never written.
                    val empty = Composer.Empty
                    if (semanticsBlock === empty) {
                        // The semantics lambda is created only on the first pass. After that the
                        // cached object is read back.
                        semanticsBlock = { receiver: SemanticsPropertyReceiver -> receiver.heading() }
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val modifier: Modifier =
                        companion.semantics(
                            false,
                            semanticsBlock as Function1<SemanticsPropertyReceiver, Unit>,
                        )
                    val display: SpiritTypeSpec = SpiritTypeScale.display
                    val family = FigtreeFamily
                    BasicText("Choose your username", modifier, style(display, SpiritColors.textPrimary))
                    Spacer(companion.height(8.dp))
                    BasicText(
                        "This is how people will find you on Spirit Messenger.",
                        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                    )
                    Spacer(companion.height(24.dp))
                    val input = state.input
                    val formatError = state.formatError
                    val icon = SpiritIconPaths.User
                    // formatError takes precedence. With formatError "too short" and submitError
                    // "taken", the field shows "too short". submitError appears only once
                    // formatError is null.
                    val error = if (formatError == null) state.submitError else formatError
                    val options = KeyboardOptions(KeyboardCapitalization.None, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
                    // changed() reads a slot, so both calls must happen on every pass. The Boolean
                    // or used here always evaluates both sides. A short-circuiting || would skip
                    // the second call whenever state changed, and later slot reads would then be
                    // out of step.
                    val stateChanged = composer.changed(state)
                    val invalid = stateChanged or composer.changed(onContinue)
                    var keyboardAction = composer.rememberedValue()
                    // The keyboard action is rebuilt whenever state or onContinue has changed, so
                    // it never holds an older copy of either. Otherwise the cached action is
                    // reused.
                    if (invalid || keyboardAction === empty) {
                        // The keyboard's action continues only when Continue itself would be enabled.
                        keyboardAction = { _: KeyboardActionScope -> if (state.input.length > 0 && state.formatError == null) onContinue() }
                        composer.updateRememberedValue(keyboardAction)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onDone = keyboardAction as Function1<KeyboardActionScope, Unit>
                    val actions = KeyboardActions(onNext = onDone)
                    // The field shows input and reports edits through onInputChange. It receives
                    // the single error chosen above, so a format problem hides any submit error
                    // until the format problem clears.
                    SpiritTextField(
                        input,
                        onInputChange,
                        "username",
                        icon,
                        keyboard = options,
                        keyboardActions = actions,
                        visualTransformation = AtPrefixTransformation.INSTANCE,
                        error = error,
                    )
                    Spacer(companion.height(12.dp))
                    // The caption is padded 8 on each side so it lines up with the field above. It
                    // only describes the rules; no check happens here.
                    BasicText(
                        "3\u201320 characters: letters a\u2013z, numbers and _, starting with a letter. Whether a name is free is only checked when you create the account.",
                        companion.padding(horizontal = 8.dp),
                        style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                    )
                    Spacer(companion.height(24.dp))
                    // The Boolean is true only when input is non-empty and formatError is null.
                    // Input "" gives false. Input "ab" with a format error gives false. A
                    // submitError alone does not change it.
                    SpiritPrimaryButton("Continue", onContinue, enabled = state.input.length > 0 && formatError == null)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
