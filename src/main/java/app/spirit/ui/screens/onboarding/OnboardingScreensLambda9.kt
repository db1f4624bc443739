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

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritCentered
import app.spirit.ui.components.SpiritDangerButton
import app.spirit.ui.components.SpiritFormColumn
import app.spirit.ui.components.SpiritMark
import app.spirit.ui.components.SpiritPanel
import app.spirit.ui.components.SpiritPrimaryButton
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.spiritmode.Hero
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec
import app.spirit.ui.theme.style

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
                    val content = rememberComposableLambda(746539238, OnboardingScreensLambda9(onResume, 2), composer)
                    SpiritCentered(companion.verticalScroll(rememberScrollState())) { content(this) }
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
                    val modifier = companion.fillMaxWidth().padding(16.dp)
                    // The measure policy stacks children from the top and aligns them at the start
                    // edge. It is computed before the node exists so that the node can receive it
                    // right away.
                    val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = materializeModifier(composer, modifier)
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
                    BasicText(
                        "Deleting removes your account from this phone and the directory. A lost username can't be recovered.",
                        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                    )
                    Spacer(companion.height(16.dp))
                    // The danger button fills the column's width and calls onResume when pressed.
                    SpiritDangerButton("Delete account", onResume, companion.fillMaxWidth())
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
                    val content = rememberComposableLambda(1431816285, OnboardingScreensLambda9(onResume, 3), composer)
                    SpiritFormColumn(Modifier.padding(top = 24.dp, bottom = 40.dp)) { content(this) }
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
                    with(instance) { SpiritMark(companion.align(horizontal), 74.4f.dp) }
                    Spacer(companion.height(24.dp))
                    // The panel fills the column's width and holds the classId 4 screen-lock
                    // prompt.
                    val content = rememberComposableLambda(-1010819065, OnboardingScreensLambda9(onResume, 4), composer)
                    SpiritPanel(companion.fillMaxWidth()) { content(this) }
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            4 -> {
                val composer = composerParam as GapComposer
                val flags = flagsParam as Int
                if (composer.shouldExecute(flags and 1, (flags and 0x11) != 16)) {
                    val modifier = companion.fillMaxWidth()
                    // The title's semantics lambda is created once and then read back from the
                    // slot on later passes.
                    var semanticsBlock = composer.rememberedValue()
                    if (semanticsBlock === Composer.Empty) {
                        semanticsBlock = { receiver: SemanticsPropertyReceiver -> receiver.heading() }
                        composer.updateRememberedValue(semanticsBlock)
                    }
                    @Suppress("UNCHECKED_CAST")
                    val titleModifier: Modifier =
                        modifier.semantics(
                            false,
                            semanticsBlock as Function1<SemanticsPropertyReceiver, Unit>,
                        )
                    val title: SpiritTypeSpec = SpiritTypeScale.title
                    val family = FigtreeFamily
                    // The title uses the title type scale in the primary colour. The copy call
                    // derives a TextStyle from it, and both texts below are styled the same way.
                    BasicText(
                        "Add a screen lock",
                        titleModifier,
                        TextStyle.`copy_p1EtxEg$default`(style(title, SpiritColors.textPrimary), Color.Unspecified, null, 16744447),
                    )
                    Spacer(companion.height(12.dp))
                    BasicText(
                        "A PIN, pattern or password keeps your messages protected if someone picks up your phone.",
                        companion.fillMaxWidth(),
                        TextStyle.`copy_p1EtxEg$default`(style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary), Color.Unspecified, null, 16744447),
                    )
                    Spacer(companion.height(24.dp))
                    // The settings button calls onResume. The caption below it is plain text and
                    // adds no behaviour.
                    SpiritPrimaryButton("Open security settings", onResume)
                    Spacer(companion.height(12.dp))
                    BasicText(
                        "Spirit continues automatically once it's set.",
                        companion.fillMaxWidth(),
                        TextStyle.`copy_p1EtxEg$default`(style(SpiritTypeScale.caption, SpiritColors.textTertiary), Color.Unspecified, null, 16744447),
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
                    val modifier = with(instance) { companion.fillMaxWidth().weight(1f) }.padding(horizontal = 16.dp)
                    val arrangement = Arrangement.Center
                    val horizontal = Alignment.Start
                    // The Center arrangement places the hero in the middle of the weighted area
                    // vertically. The start alignment is also reused for the button column.
                    val policy = columnMeasurePolicy(arrangement, horizontal, composer, 6)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materialized = materializeModifier(composer, modifier)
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
                    Hero(
                        SpiritIconPaths.ShieldCheck,
                        "Spirit Mode is active",
                        "You both agreed to use Spirit Mode in this chat. You'll verify before this chat is shown.",
                    )
                    // This closes the hero column before the second column starts. Leaving it out
                    // would nest the button column inside the hero column instead of placing it
                    // beside it as a sibling.
                    composer.end(true)
                    // The button column is full width, padded 16 horizontally and 12 vertically,
                    // and stacks its children from the top.
                    val buttonModifier = companion.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)
                    val buttonPolicy = columnMeasurePolicy(Arrangement.Top, horizontal, composer, 0)
                    val buttonHashCode = composer.compositeKeyHashCode.hashCode()
                    val buttonLocals = composer.currentCompositionLocalScope()
                    val buttonMaterialized = materializeModifier(composer, buttonModifier)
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
                    SpiritPrimaryButton("Done", onResume)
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
