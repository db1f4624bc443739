/*
 * Builds the profile-picture screen body and, for variant 0, the list of picture actions shown
 * inside its card. The body variant emits a scrolling, weighted column. That column holds a
 * centred header column with the avatar and a status line, a caution notice when ui.error is set,
 * a card whose content is a second instance of this class with variant 0, and a closing caption.
 * Both variants read ui to decide what to show and pass the callbacks from actions to the rows,
 * but each callback becomes null while ui.busy is true. Each conditional block opens a replace
 * group with its own key per branch and closes it with end(false), and each layout node is closed
 * with end(true), so every opening call needs its matching closing call.
 */
package app.spirit.ui.screens.profile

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
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.components.SpiritCard
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritNotice
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.style
import app.spirit.ui.theme.SpiritTypeScale

// Variant 0 draws the picture options inside the card; any other variant draws the whole screen body.
class AvatarStudioScreensLambda3(
    val ui: ProfilePictureUi,
    val actions: ProfilePictureActions,
    val variant: Byte,
) : Function3<ColumnScopeInstance, GapComposer, Int, Unit> {
    /**
     * changedFlags carries the caller's change bits, and the masked bits below decide whether the
     * body runs or the composer skips and keeps its recorded output.
     */
    override fun invoke(
        scope: ColumnScopeInstance,
        composer: GapComposer,
        changedFlags: Int,
    ) {
        when (variant) {
            0.toByte() -> {
                // The mask 17 keeps bits 0 and 4. When the result is exactly 16, the second
                // argument is false and the composer may skip; otherwise the rows are emitted
                // again.
                if (composer.shouldExecute(changedFlags and 1, (changedFlags and 17) != 16)) {
                    // busy is read once so that all rows agree within one pass. A null click
                    // handler is what disables each row while busy.
                    val busy = ui.busy
                    SpiritListRow("Choose a photo", onClick = if (busy) null else actions.onChoose, leading = { RowIcon(SpiritIconPaths.Image) })
                    SpiritDivider()
                    SpiritListRow("Take a photo", onClick = if (busy) null else actions.onTake, leading = { RowIcon(SpiritIconPaths.Camera) })
                    // The AI row and its divider appear only when ui.avatarStudio is true. The
                    // empty branch still opens a group under its own key, so the composer can tell
                    // the two branches apart when the flag flips.
                    if (ui.avatarStudio) {
                        composer.startReplaceGroup(3698228)
                        SpiritDivider()
                        SpiritListRow("Create with AI", subtitle = "SPIRIT Avatar Studio", onClick = if (busy) null else actions.onCreateWithAi, leading = { RowIcon(SpiritIconPaths.User) }, trailing = { SpiritIcon(SpiritIconPaths.ChevronRight, size = 20.dp, tint = SpiritColors.textTertiary) })
                    } else {
                        composer.startReplaceGroup(-1901953)
                    }
                    // Closes whichever replace group was opened just above; dropping either the
                    // start or the end would unbalance the group stack.
                    composer.end(false)
                    // The remove row shows only when there is a photo to remove. Its handler test
                    // is written as !busy, which gives the same outcome as the rows above.
                    if (ui.photo != null) {
                        composer.startReplaceGroup(4187408)
                        SpiritDivider()
                        SpiritListRow("Remove picture", onClick = if (!busy) actions.onRemove else null, leading = { RowIcon(SpiritIconPaths.Trash) })
                    } else {
                        // This uses the same empty-branch key as the AI block. Each block is
                        // closed before the next one opens, so the groups never overlap.
                        composer.startReplaceGroup(-1901953)
                    }
                    composer.end(false)
                } else {
                    // skipToGroupEnd reuses what the last pass emitted for this lambda.
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // The flags are copied so that the scope's change state can be filled in without
                // altering the argument.
                var changed = changedFlags
                // Bits 1 and 2 (mask 6) hold the scope's state. When both are 0 the state is
                // unknown, so composer.changed(scope) decides it: 4 means changed, 2 means same.
                if ((changed and 6) == 0) {
                    changed = changed or (if (composer.changed(scope)) 4 else 2)
                }
                // Mask 19 keeps bits 0, 1 and 4, and skipping is allowed only when the result is
                // exactly 18. Example: changedFlags 16 with an unchanged scope becomes 18, and 18
                // and 19 is 18, so the composer may skip. With a changed scope it becomes 20,
                // which masks to 16 and forces the body to run.
                if (composer.shouldExecute(changed and 1, (changed and 19) != 18)) {
                    val companion = Modifier.Companion
                    // The weight makes this column fill the height left in the parent column, and
                    // the scroll state is remembered across recompositions. The padding mask 7
                    // leaves the first three sides at their defaults, so only the fourth side gets
                    // 24.
                    val scrollModifier = with(scope) { companion.fillMaxWidth().weight(1.0f) }.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)
                    val top = Arrangement.Top
                    // The measure policy, locals and key hash are gathered before the node starts,
                    // then written into it by the Updater calls below.
                    val policy = columnMeasurePolicy(top, Alignment.Start, composer, 0)
                    val keyHash = composer.compositeKeyHashCode.hashCode()
                    val locals = composer.currentCompositionLocalScope()
                    val materializedModifier = AbsoluteAlignment.materializeModifier(composer, scrollModifier)
                    // When the composer is inserting, a new node is created; otherwise the node
                    // from the last pass is reused, and the setters write only values that differ.
                    composer.startReusableNode()
                    val nodeFactory = LayoutNode.Constructor
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater.set_impl(composer, policy, setMeasurePolicy)
                    val setLocals = ComposeUiNode.SetResolvedCompositionLocals
                    Updater.set_impl(composer, locals, setLocals)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    Updater.set_impl(composer, keyHash, setKeyHash)
                    // reconcile_impl runs after the key hash is set, so the modifier is applied
                    // last, once the other node properties are in place.
                    Updater.reconcile_impl(composer)
                    val setModifier = ComposeUiNode.SetModifier
                    Updater.set_impl(composer, materializedModifier, setModifier)

                    // Mask 1 leaves the horizontal padding at its default, so only the vertical 20
                    // applies.
                    val headerModifier = companion.fillMaxWidth().padding(vertical = 20.dp)
                    // The header reuses the outer column's node factory and setters but centres
                    // its children horizontally.
                    val headerPolicy = columnMeasurePolicy(top, Alignment.CenterHorizontally, composer, 48)
                    val headerKeyHash = composer.compositeKeyHashCode.hashCode()
                    val headerLocals = composer.currentCompositionLocalScope()
                    val materializedHeader = AbsoluteAlignment.materializeModifier(composer, headerModifier)
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeFactory)
                    } else {
                        composer.useNode()
                    }
                    Updater.set_impl(composer, headerPolicy, setMeasurePolicy)
                    Updater.set_impl(composer, headerLocals, setLocals)
                    Updater.set_impl(composer, headerKeyHash, setKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materializedHeader, setModifier)
                    // The avatar gets ui.username and ui.photo. With no photo, the text below
                    // reports that initials are shown instead.
                    SpiritAvatar(ui.username, size = 115.200005f.dp, bitmap = ui.photo)
                    Spacer(companion.height(12.0f.dp))
                    BasicText(
                        if (ui.photo == null) "No picture yet: people see your initials." else "Your contacts see this picture.",
                        style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary),
                    )
                    // end(true) closes the header node, so the notice, card and caption that
                    // follow are children of the outer scrolling column.
                    composer.end(true)

                    // error is copied to a local so that the null check and the notice use the
                    // same value.
                    val error = ui.error
                    if (error == null) {
                        // The no-error branch opens an empty group under key 29017846. The error
                        // branch uses 29017847 and shows the message as a caution notice.
                        composer.startReplaceGroup(29017846)
                    } else {
                        composer.startReplaceGroup(29017847)
                        SpiritNotice(error, companion.padding(horizontal = 16.0f.dp, vertical = 8.0f.dp), SpiritNoticeTone.Caution)
                    }
                    composer.end(false)
                    // The card's content is a new instance of this class with variant 0 and the
                    // same ui and actions. rememberComposableLambda keeps one composable lambda
                    // for this key, 1801547939, across passes. The padding mask 2 leaves the
                    // vertical padding at its default and applies 16 horizontally.
                    val options = rememberComposableLambda(
                        1801547939,
                        AvatarStudioScreensLambda3(ui, actions, 0.toByte()),
                        composer,
                    )
                    SpiritCard(companion.padding(horizontal = 16.0f.dp)) { options(this) }
                    // The caption is fixed text below the card, padded 24 horizontally and 16
                    // vertically.
                    BasicText(
                        "Your picture is sent end-to-end encrypted to your contacts only. Spirit's servers never store it, and it carries no location or camera details.",
                        companion.padding(horizontal = 24.0f.dp, vertical = 16.0f.dp),
                        style(SpiritTypeScale.caption, SpiritColors.textTertiary),
                    )
                    // Closes the outer scrolling column opened above; it must stay the last end
                    // call in this branch.
                    composer.end(true)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
