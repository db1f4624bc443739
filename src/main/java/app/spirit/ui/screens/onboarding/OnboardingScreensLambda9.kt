/*
 * Builds several onboarding and settings bodies that share a single callback, onResume, with
 * classId choosing the body. One chain runs from classId 0 to 2 to 3 to 4. Body 0 scrolls and
 * centres body 2, body 2 pads a form column around body 3, and body 3 places a mark and a
 * full-width panel holding body 4, the screen-lock prompt. Body 1 stands alone: a padded column
 * with a deletion warning and a danger button. Any other classId expects a column scope and lays
 * out a weighted, centred hero above a Done button. Several bodies emit column layout nodes
 * directly through the composer, so their start and end calls must stay paired.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.HorizontalAlignElement
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.Expect_jvmKt
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsModifierKt
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.core.os.BundleCompat

import app.spirit.ui.components.SpiritAppComponentsKt
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.spiritmode.SpiritChatPartsKt
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritThemeKt
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec

import kotlinx.atomicfu.AtomicFU

// One class for several composable bodies that each take a single action; classId picks the body.
class OnboardingScreensLambda9(
    val onResume: () -> Unit,
    val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * onResume is whatever action the creator passes in. Depending on classId, the same callback
     * is triggered by "Delete account", "Open security settings" or "Done".
     */
    override fun invoke(
        receiver: Any?,
        composerParam: Any?,
        flagsParam: Any?,
    ): Any? {
        // The node setters and the LayoutNode constructor are fetched once up front because three
        // branches emit column nodes by hand and apply them in the same order.
        val setModifier = ComposeUiNode.SetModifier
        val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
        val setResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
        val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
        val nodeConstructor = LayoutNode.Constructor
        val companion = Modifier
        when (classId.toInt()) {
            // Start of the screen-lock chain: the body scrolls and centres the classId 2 form
            // column.
            0 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    SpiritAppComponentsKt.SpiritCentered(
                        ImageKt.`scroll$default`(companion, ImageKt.rememberScrollState(composer), true),
                        Expect_jvmKt.rememberComposableLambda(
                            746539238,
                            OnboardingScreensLambda9(onResume, 2),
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
            // The deletion panel, a full-width column padded 16 on every side, holds the warning
            // text and the danger button.
            1 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val modifier = SizeKt.padding_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 16.0f)
                    // The measure policy stacks children from the top and aligns them at the start
                    // edge. It is computed before the node exists so that the node can receive it
                    // right away.
                    val policy = ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // Emit the column layout node
                    composer.startReusableNode()
                    // On the first composition inserting is true, so a new LayoutNode is created.
                    // On later passes the existing node is reused, keeping its place in the layout
                    // tree.
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, composition locals, key hash and modifier are applied
                    // after the node is created or reused. Updater only writes a value when it
                    // differs from the one already stored, so unchanged values cost nothing on
                    // recomposition.
                    Updater.set_impl(composer, policy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    BasicTextKt.BasicText_RWo7tUw(
                        "Deleting removes your account from this phone and the directory. A lost username can't be recovered.",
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
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 16.0f))
                    // The danger button fills the column's width and calls onResume when pressed.
                    SpiritAppComponentsKt.SpiritDangerButton(
                        390,
                        8,
                        composer,
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        "Delete account",
                        onResume,
                        false,
                    )
                    // end(true) closes the node opened by startReusableNode. Without this call,
                    // the emitted text and button would stay inside an open node.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            // Pads the form column and puts the classId 3 body inside it. Body 3 is composed with
            // a column-scope receiver.
            2 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    SpiritAppComponentsKt.SpiritFormColumn(
                        SizeKt.`padding_qDBjuR0$default`(Modifier, 0.0f, 24.0f, 0.0f, 40.0f, 5),
                        Expect_jvmKt.rememberComposableLambda(
                            1431816285,
                            OnboardingScreensLambda9(onResume, 3),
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
            3 -> {
                // The receiver is cast to ColumnScopeInstance, so this body has to be invoked
                // inside a column scope.
                val instance = receiver as ColumnScopeInstance
                val composer = composerParam as GapComposer
                var flags = flagsParam as Int
                // When the caller supplied no change bits for the receiver (bits 1 and 2 clear),
                // the receiver is checked here: 4 if it changed, 2 if not. For example, flags 16
                // with an unchanged receiver becomes 18. Then flags and 0x13 equals 18, so the
                // second argument to shouldExecute is false.
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(instance)) 4 else 2)
                }
                if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
                    val horizontal = Alignment.CenterHorizontally
                    // The mark is centred horizontally inside the column, followed by a 24-high
                    // gap before the panel.
                    AtomicFU.SpiritMark_rAjV9yQ(HorizontalAlignElement(horizontal), 74.4f, composer, 48, 0)
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // The panel fills the column's width and holds the classId 4 screen-lock
                    // prompt.
                    BundleCompat.SpiritPanel_uFdPcIQ(
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        0.0f,
                        Expect_jvmKt.rememberComposableLambda(
                            -1010819065,
                            OnboardingScreensLambda9(onResume, 4),
                            composer,
                        ),
                        composer,
                        390,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val modifier = SizeKt.fillMaxWidth(companion, 1.0f)
                    // The title's semantics lambda is created once and then read back from the
                    // slot on later passes.
                    var semanticsBlock = composer.rememberedValue()
                    if (semanticsBlock === Composer.Empty) {
                        semanticsBlock = IntroScreensLambda2(3)
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val titleModifier: Modifier =
                        SemanticsModifierKt.semantics(
                            modifier,
                            false,
                            semanticsBlock as Function1<SemanticsPropertyReceiver, Unit>,
                        )
                    val title: SpiritTypeSpec = SpiritTypeScale.title
                    val family: FontListFontFamily = SpiritThemeKt.FigtreeFamily
                    // The title uses the title type scale in the primary colour. The copy call
                    // derives a TextStyle from it, and both texts below are styled the same way.
                    BasicTextKt.BasicText_RWo7tUw(
                        "Add a screen lock",
                        titleModifier,
                        TextStyle.`copy_p1EtxEg$default`(
                            SpiritThemeKt.style_4WTKRHQ(title, SpiritColors.textPrimary),
                            0L,
                            null,
                            16744447,
                        ),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        6,
                        1016,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 12.0f))
                    BasicTextKt.BasicText_RWo7tUw(
                        "A PIN, pattern or password keeps your messages protected if someone picks up your phone.",
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        TextStyle.`copy_p1EtxEg$default`(
                            SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                            0L,
                            null,
                            16744447,
                        ),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        54,
                        1016,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 24.0f))
                    // The settings button calls onResume. The caption below it is plain text and
                    // adds no behaviour.
                    BundleCompat.SpiritPrimaryButton(
                        "Open security settings",
                        onResume,
                        null,
                        false,
                        false,
                        false,
                        composer,
                        196614,
                        28,
                    )
                    SizeKt.Spacer(composer, SizeKt.height_3ABfNKs(companion, 12.0f))
                    BasicTextKt.BasicText_RWo7tUw(
                        "Spirit continues automatically once it's set.",
                        SizeKt.fillMaxWidth(companion, 1.0f),
                        TextStyle.`copy_p1EtxEg$default`(
                            SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.caption, SpiritColors.textTertiary),
                            0L,
                            null,
                            16744447,
                        ),
                        0,
                        false,
                        0,
                        0,
                        composer,
                        54,
                        1016,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                // This body also needs a column-scope receiver and uses the same flag handling as
                // classId 3. It emits two sibling column nodes into the surrounding column.
                val instance = receiver as ColumnScopeInstance
                val composer = composerParam as GapComposer
                var flags = flagsParam as Int
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(instance)) 4 else 2)
                }
                if (composer.shouldExecute(flags and 1, (flags and 0x13) != 18)) {
                    // The weight makes this column take the height left over after its unweighted
                    // sibling below, which pushes the button column to the bottom. The padding
                    // adds 16 on each side.
                    val modifier =
                        SizeKt.`padding_VpY3zN4$default`(
                            ColumnScopeInstance.`weight$default`(instance, SizeKt.fillMaxWidth(companion, 1.0f)),
                            16.0f,
                            0.0f,
                            2,
                        )
                    val arrangement = SizeKt.Center
                    val horizontal = Alignment.Start
                    // The Center arrangement places the hero in the middle of the weighted area
                    // vertically. The start alignment is also reused for the button column.
                    val policy = ColumnKt.columnMeasurePolicy(arrangement, horizontal, composer, 6)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = AbsoluteAlignment.materializeModifier(composer, modifier)
                    // Emit the centred column holding the hero
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, policy, setMeasurePolicy)
                    Updater.set_impl(composer, locals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, setModifier)
                    // The hero shows a shield-check icon with the active message for Spirit Mode.
                    // Its content is fixed text rather than state.
                    SpiritChatPartsKt.Hero(
                        SpiritIconPaths.ShieldCheck,
                        "Spirit Mode is active",
                        "You both agreed to use Spirit Mode in this chat. You'll verify before this chat is shown.",
                        composer,
                        432,
                    )
                    // This closes the hero column before the second column starts. Leaving it out
                    // would nest the button column inside the hero column instead of placing it
                    // beside it as a sibling.
                    composer.end(true)
                    // The button column is full width, padded 16 horizontally and 12 vertically,
                    // and stacks its children from the top.
                    val buttonModifier = SizeKt.padding_VpY3zN4(SizeKt.fillMaxWidth(companion, 1.0f), 16.0f, 12.0f)
                    val buttonPolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, horizontal, composer, 0)
                    val buttonHashCode = composer.compositeKeyHashCode.hashCode()
                    val buttonLocals = composer.currentCompositionLocalScope()
                    val buttonMaterialized = AbsoluteAlignment.materializeModifier(composer, buttonModifier)
                    // Emit the column holding the button
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, buttonPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, buttonLocals, setResolvedCompositionLocals)
                    Updater.set_impl(composer, buttonHashCode, setCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, buttonMaterialized, setModifier)
                    BundleCompat.SpiritPrimaryButton(
                        "Done",
                        onResume,
                        null,
                        false,
                        false,
                        false,
                        composer,
                        196614,
                        28,
                    )
                    // Closes the button column node. Every startReusableNode in this branch is
                    // matched by an end(true).
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
