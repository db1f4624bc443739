/*
 * Draws an update card as a three-argument composable lambda, and classId chooses which of two
 * bodies runs. The lazy-list form pads the card and hands the card and both callbacks to
 * UpdateCard. The column form builds the card's layout nodes directly: a title row with a shield
 * icon, the detail text, a progress track when card.progress is non-null, and a button row when
 * card.action is non-null. Each node opened with startReusableNode is closed with c.end(true) in
 * nesting order. Each optional section opens a replace group on both branches and closes it with
 * c.end(false), so the group structure matches whichever branch ran.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.maybeCachedBoxMeasurePolicy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritSecondaryButton
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.FigtreeFamily
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec
import app.spirit.ui.theme.style

import kotlin.jvm.functions.Function3

/**
 * The card and both callbacks are captured once and read on every invocation; classId is fixed at
 * construction and selects the body for every call.
 */
class ContactScreensLambda1(
    val card: UpdateCardUi,
    val onLater: () -> Unit,
    val onAction: () -> Unit,
    val classId: Byte,
) : Function3<Any?, Any?, Any?, Any?> {
    /** Dispatch to extracted body per `classId`. */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) = when (classId.toInt()) {
        // The casts follow classId, not the runtime argument types, so a classId of 0 paired with
        // a column scope (or the reverse) throws ClassCastException.
        0 -> invoke(p1 as LazyItemScopeImpl, p2 as GapComposer, p3 as Int)
        else -> invoke(p1 as ColumnScopeInstance, p2 as GapComposer, p3 as Int)
    }

    /** Body for `classId = 0`. */
    fun invoke(item: LazyItemScopeImpl, c: GapComposer, d: Int) {
        val companion = Modifier.Companion
        // When shouldExecute returns false, the body emits nothing and skipToGroupEnd keeps what
        // the previous composition produced.
        if (c.shouldExecute(d and 1, d and 0x11 != 16)) {
            val modifier = companion.padding(horizontal = 16.dp, vertical = 8.dp)
            // Only the list-item padding (16 by 8) is added here; the card content and callbacks
            // pass through unchanged.
            UpdateCard(card, onLater, onAction, modifier)
        } else c.skipToGroupEnd()
    }

    /** Body for any other `classId`. */
    fun invoke(column: ColumnScopeInstance, c: GapComposer, d: Int) {
        val companion = Modifier.Companion
        if (c.shouldExecute(d and 1, d and 0x11 != 16)) {
            // The outer column fills the full width and is padded by 16 on every side.
            val columnModifier = companion.fillMaxWidth().padding(16.dp)
            val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Companion.Start, c, 0)
            // The key hash, composition locals and materialized modifier are read before the node
            // starts, then written onto the node in the same order for every node in this method.
            val columnKeyHash = c.compositeKeyHashCode.hashCode()
            val columnLocals = c.currentCompositionLocalScope()
            val columnMaterialized = materializeModifier(c, columnModifier)
            c.startReusableNode()
            val inserting = c.inserting
            val constructor = LayoutNode.Constructor
            // On first composition a new LayoutNode is created; on recomposition the existing node
            // at this position is reused.
            if (inserting) c.createNode(constructor) else c.useNode()
            val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
            Updater.set_impl(c, columnPolicy, setMeasurePolicy)
            val setResolvedCompositionLocals = ComposeUiNode.SetResolvedCompositionLocals
            Updater.set_impl(c, columnLocals, setResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            Updater.set_impl(c, columnKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(c)
            val setModifier = ComposeUiNode.SetModifier
            Updater.set_impl(c, columnMaterialized, setModifier)

            val centerVertically = Alignment.Companion.CenterVertically
            // The title row places its children from the start and centers them vertically, so the
            // 20-size icon lines up with the text baseline area.
            val rowPolicy = rowMeasurePolicy(Arrangement.Start, centerVertically, c, 48)
            val rowKeyHash = c.compositeKeyHashCode.hashCode()
            val rowLocals = c.currentCompositionLocalScope()
            val rowMaterialized = materializeModifier(c, companion)
            c.startReusableNode()
            if (c.inserting) c.createNode(constructor) else c.useNode()
            Updater.set_impl(c, rowPolicy, setMeasurePolicy)
            Updater.set_impl(c, rowLocals, setResolvedCompositionLocals)
            Updater.set_impl(c, rowKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(c)
            Updater.set_impl(c, rowMaterialized, setModifier)
            // The shield icon is always shown in the title row, at size 20 in bluePrimary.
            SpiritIcon(SpiritIconPaths.ShieldCheck, size = 20.dp, tint = SpiritColors.bluePrimary)
            Spacer(companion.width(8.dp))
            val title = card.title
            val bodyMedium: SpiritTypeSpec = SpiritTypeScale.bodyMedium
            val family = FigtreeFamily
            // The title uses bodyMedium in textPrimary, and detail below uses bodySmall in
            // textSecondary.
            BasicText(title, style = style(bodyMedium, SpiritColors.textPrimary))
            // Close the title row.
            c.end(true)
            // The 4-high spacer sits inside the column, after the title row closes, separating it
            // from the detail text.
            Spacer(companion.height(4.dp))
            BasicText(card.detail, style = style(SpiritTypeScale.bodySmall, SpiritColors.textSecondary))

            val progress = card.progress
            // A null progress still opens and closes an empty replace group, so the slot table
            // keeps one group at this position either way.
            if (progress == null) {
                // The two branches use different group keys, so switching progress between null
                // and non-null replaces the group instead of reusing mismatched content.
                c.startReplaceGroup(-1524109394)
                c.end(false)
            } else {
                c.startReplaceGroup(-1524109393)
                val floatValue = progress.toFloat()
                Spacer(companion.height(12.dp))
                // The track fills the width at height 6 and is clipped to a pill shape by the 999
                // corner radius, with a backgroundCool fill.
                val trackModifier = companion.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(999.dp)).background(SpiritColors.backgroundCool)
                // The track is a Box whose content starts at the top-left corner, and the fill is
                // drawn over it from the start edge.
                val trackPolicy: MeasurePolicy = maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                val trackKeyHash = c.compositeKeyHashCode.hashCode()
                val trackLocals = c.currentCompositionLocalScope()
                val trackMaterialized = materializeModifier(c, trackModifier)
                c.startReusableNode()
                if (c.inserting) c.createNode(constructor) else c.useNode()
                Updater.set_impl(c, trackPolicy, setMeasurePolicy)
                Updater.set_impl(c, trackLocals, setResolvedCompositionLocals)
                Updater.set_impl(c, trackKeyHash, setCompositeKeyHash)
                Updater.reconcile_impl(c)
                Updater.set_impl(c, trackMaterialized, setModifier)
                // The fill width is the progress fraction clamped to 0 to 1: 0.4 fills 40% of the
                // track, 1.5 fills all of it, and -0.2 gives zero width.
                Box(
                    companion.fillMaxWidth(floatValue.coerceIn(0.0f, 1.0f)).height(6.dp).clip(RoundedCornerShape(999.dp))
                        .background(Brush.horizontalGradient(SpiritGradients.primaryButton)),
                )
                // The first end closes the track Box node, and the second closes the progress
                // replace group.
                c.end(true)
                c.end(false)
            }

            // The spacer and button row appear only when the card has an action label.
            if (card.action != null) {
                c.startReplaceGroup(-1523641448)
                Spacer(companion.height(16.dp))
                // The buttons are spaced 12 apart and aligned to the top of the row.
                val buttonRowPolicy = rowMeasurePolicy(Arrangement.spacedBy(12.dp), Alignment.Companion.Top, c, 6)
                val buttonRowKeyHash = c.compositeKeyHashCode.hashCode()
                val buttonRowLocals = c.currentCompositionLocalScope()
                val buttonRowMaterialized = materializeModifier(c, companion)
                c.startReusableNode()
                if (c.inserting) c.createNode(constructor) else c.useNode()
                Updater.set_impl(c, buttonRowPolicy, setMeasurePolicy)
                Updater.set_impl(c, buttonRowLocals, setResolvedCompositionLocals)
                Updater.set_impl(c, buttonRowKeyHash, setCompositeKeyHash)
                Updater.reconcile_impl(c)
                Updater.set_impl(c, buttonRowMaterialized, setModifier)
                // Both buttons have weight 1, so with canLater they split the row evenly and
                // without it the action button takes the whole width.
                if (card.canLater) {
                    c.startReplaceGroup(-1895539878)
                    val laterModifier = with(RowScopeInstance) { companion.weight(1.0f) }
                    // The "Later" label is fixed, and a tap calls the captured onLater.
                    SpiritSecondaryButton("Later", onLater, laterModifier)
                } else {
                    c.startReplaceGroup(1362543492)
                }
                c.end(false)
                val action = card.action
                val actionModifier = with(RowScopeInstance) { companion.weight(1.0f) }
                // The button text is card.action, and a tap calls onAction.
                SpiritSecondaryButton(action, onAction, actionModifier)
                // This closes the button row node; the replace group and the outer column close
                // after it.
                c.end(true)
            } else {
                c.startReplaceGroup(-1528729757)
            }
            c.end(false)
            // This closes the outer column node opened at the start of this body.
            c.end(true)
        }
        else c.skipToGroupEnd()
    }
}
