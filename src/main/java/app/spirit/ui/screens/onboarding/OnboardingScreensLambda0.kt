/*
 * Renders the discoverability step of onboarding as three nested composable bodies held in one
 * Function3 class. The body with classId 1 makes a scrolling SpiritCentered and puts a classId 0
 * instance inside it. That body makes a padded SpiritFormColumn and puts the classId 2 content
 * inside it. Each new instance carries the same state and callbacks forward, so they reach the
 * innermost body unchanged. The content shows a title, a hint, a card built from state and
 * onUsernameChange, an error notice that appears only when there is an error, and a primary button
 * that calls onContinue.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.core.os.BundleCompat

import app.spirit.messenger.ui.ChatRouteLambda48
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.style
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec

// One class for several composable bodies of the discoverability screen; classId picks the body.
class OnboardingScreensLambda0(
    val state: DiscoverabilityUiState,
    val onChooseAnother: () -> Unit,
    val onContinue: () -> Unit,
    val onUsernameChange: (String) -> Unit,
    val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * The receiver is ignored in this class. classId picks the branch, and every value other than
     * 0 and 1 falls to the content branch. Each branch returns Unit because the Function3 contract
     * needs a return value.
     */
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
                // The body runs only when shouldExecute allows it. For flags 16, flags and 0x11 is
                // 16, so the second argument is false; for flags 17 it is true. When the body
                // doesn't run, skipToGroupEnd keeps what the last composition emitted.
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    // Wraps the content body (classId 2) in a form column with extra space above
                    // and below. rememberComposableLambda stores the lambda under its key, so
                    // recompositions reuse it instead of making a new one.
                    SpiritFormColumn(
                        SizeKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 16.0f, 0.0f, 40.0f, 5),
                        rememberComposableLambda(
                            -1042759673,
                            OnboardingScreensLambda0(state, onChooseAnother, onContinue, onUsernameChange, 2),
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
                    // This is the outermost body. The scroll state is remembered in the
                    // composition, so the scroll position survives recomposition. The inner
                    // content is the classId 0 body.
                    SpiritCentered(
                        ImageKt.`scroll$default`(companion, ImageKt.rememberScrollState(composer), true),
                        rememberComposableLambda(
                            361966672,
                            OnboardingScreensLambda0(state, onChooseAnother, onContinue, onUsernameChange, 0),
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
                    // Composer.Empty marks a slot that has never been written. The semantics
                    // lambda is therefore built once, and later passes read back the same object,
                    // which gives the semantics modifier an equal argument each time.
                    var semanticsBlock = composer.rememberedValue()
                    if (semanticsBlock === Composer.Empty) {
                        semanticsBlock = IntroScreensLambda2(4)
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
                    val family: FontListFontFamily = FigtreeFamily as FontListFontFamily
                    BasicTextKt.BasicText_RWo7tUw(
                        "Can people find you?",
                        modifier,
                        style(display, SpiritColors.textPrimary),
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
                        "You can change this any time in Profile.",
                        null,
                        style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        6,
                        1018,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // The card's content is a remembered lambda built from state and
                    // onUsernameChange. Edits made inside the card reach the caller only through
                    // that callback.
                    SpiritCard(
                        null,
                        rememberComposableLambda(
                            1552381032,
                            ChatRouteLambda48(state, onUsernameChange, 14),
                            composer,
                        ),
                        composer,
                        48,
                        1,
                    )
                    // usernameTaken is read once here and used twice below: it decides whether the
                    // retry button appears, and it sets the primary button's Boolean.
                    val usernameTaken = state.usernameTaken
                    // Opens and immediately closes a replace group with no content.
                    composer.startReplaceGroup(638031099)
                    composer.end(false)
                    // Each branch opens exactly one replace group, and the end call after the
                    // if/else closes it. The error branch uses its own key, so Compose keeps the
                    // notice apart from the empty case. Removing a start call would leave the
                    // groups unbalanced.
                    if (state.error != null) {
                        composer.startReplaceGroup(647320001)
                        SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16.0f))
                        SpiritNotice(
                            state.error,
                            null,
                            SpiritNoticeTone.Caution,
                            null,
                            composer,
                            384,
                            10,
                        )
                        // The retry button needs both a non-null error and usernameTaken. For
                        // example, usernameTaken true with a null error shows neither the notice
                        // nor this button, but the primary button below still receives false.
                        if (usernameTaken) {
                            composer.startReplaceGroup(647500111)
                            SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 12.0f))
                            val buttonModifier = SizeKt.fillMaxWidth(companion, 1.0f)
                            BundleCompat.SpiritSecondaryButton(
                                "Choose another username",
                                onChooseAnother,
                                buttonModifier,
                                composer,
                                390,
                                0,
                            )
                        } else {
                            composer.startReplaceGroup(638031099)
                        }
                        composer.end(false)
                    } else {
                        composer.startReplaceGroup(638031099)
                    }
                    composer.end(false)
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // The label follows continueOnly: true gives "Continue" and false gives
                    // "Create account". The Boolean is the negation of usernameTaken, so it is
                    // false while the name is reported as taken.
                    BundleCompat.SpiritPrimaryButton(
                        if (state.continueOnly) "Continue" else "Create account",
                        onContinue,
                        null,
                        !usernameTaken,
                        false,
                        false,
                        composer,
                        0,
                        36,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
