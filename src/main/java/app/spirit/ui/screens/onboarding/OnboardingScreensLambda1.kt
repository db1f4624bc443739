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

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.core.os.BundleCompat

import app.spirit.ui.components.SpiritAppComponentsKt
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.login.LoginScreenLambda1
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritThemeKt
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec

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
                    SpiritAppComponentsKt.SpiritFormColumn(
                        SizeKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 16.0f, 0.0f, 40.0f, 5),
                        Expect_jvmKt.rememberComposableLambda(
                            1782311241,
                            OnboardingScreensLambda1(state, onContinue, onInputChange, 2),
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
            1 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // The outermost body makes the form scroll vertically with a scroll state
                    // remembered in the composition, and puts the classId 0 body inside it.
                    SpiritAppComponentsKt.SpiritCentered(
                        ImageKt.`scroll$default`(companion, ImageKt.rememberScrollState(composer), true),
                        Expect_jvmKt.rememberComposableLambda(
                            -1186481390,
                            OnboardingScreensLambda1(state, onContinue, onInputChange, 0),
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
                        semanticsBlock = IntroScreensLambda2(5)
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val modifier: Modifier =
                        SemanticsModifierKt.semantics(
                            companion,
                            false,
                            semanticsBlock as Function1<SemanticsPropertyReceiver, Unit>,
                        )
                    val display: SpiritTypeSpec = SpiritTypeScale.display
                    val family: FontListFontFamily = SpiritThemeKt.FigtreeFamily
                    BasicTextKt.BasicText_RWo7tUw(
                        "Choose your username",
                        modifier,
                        SpiritThemeKt.style_4WTKRHQ(display, SpiritColors.textPrimary),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        6,
                        1016,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 8.0f))
                    BasicTextKt.BasicText_RWo7tUw(
                        "This is how people will find you on Spirit Messenger.",
                        null,
                        SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        6,
                        1018,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    val input = state.input
                    val formatError = state.formatError
                    val icon = SpiritIconPaths.User
                    // formatError takes precedence. With formatError "too short" and submitError
                    // "taken", the field shows "too short". submitError appears only once
                    // formatError is null.
                    val error = if (formatError == null) state.submitError else formatError
                    val options = KeyboardOptions(0, 2, 6, 112)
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
                        keyboardAction = LoginScreenLambda1(state, onContinue, 2)
                        composer.updateRememberedValue(keyboardAction)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val onDone = keyboardAction as Function1<KeyboardActionScope, Unit>
                    val actions = KeyboardActions(null, onDone, null, 59)
                    // The field shows input and reports edits through onInputChange. It receives
                    // the single error chosen above, so a format problem hides any submit error
                    // until the format problem clears.
                    BundleCompat.SpiritTextField(
                        input,
                        onInputChange,
                        "username",
                        icon,
                        null,
                        options,
                        actions,
                        AtPrefixTransformation,
                        error,
                        false,
                        null,
                        composer,
                        12779904,
                        0,
                        1552,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 12.0f))
                    // The caption is padded 8 on each side so it lines up with the field above. It
                    // only describes the rules; no check happens here.
                    BasicTextKt.BasicText_RWo7tUw(
                        "3\u201320 characters: letters a\u2013z, numbers and _, starting with a letter. Whether a name is free is only checked when you create the account.",
                        SizeKt.`padding_VpY3zN4$default`(companion, 8.0f, 0.0f, 2),
                        SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.caption, SpiritColors.textTertiary),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        48,
                        1016,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // The Boolean is true only when input is non-empty and formatError is null.
                    // Input "" gives false. Input "ab" with a format error gives false. A
                    // submitError alone does not change it.
                    BundleCompat.SpiritPrimaryButton(
                        "Continue",
                        onContinue,
                        null,
                        state.input.length > 0 && formatError == null,
                        false,
                        false,
                        composer,
                        6,
                        52,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
