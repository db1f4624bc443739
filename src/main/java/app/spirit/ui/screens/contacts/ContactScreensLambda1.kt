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

import androidx.camera.camera2.adapter.`ZslControlImpl$$ExternalSyntheticLambda1`
import androidx.compose.foundation.ImageKt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnKt
import androidx.compose.foundation.layout.ColumnMeasurePolicy
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.RowMeasurePolicy
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.foundation.lazy.LazyItemScopeImpl
import androidx.compose.foundation.shape.RoundedCornerShapeKt
import androidx.compose.foundation.text.BasicTextKt
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.PersistentCompositionLocalHashMap
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.ClipKt
import androidx.compose.ui.graphics.ColorKt
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.node.LayoutNode
import androidx.compose.ui.text.font.FontListFontFamily
import androidx.core.os.BundleCompat
import androidx.work.impl.AutoMigration_19_20

import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors
import app.spirit.ui.theme.SpiritGradients
import app.spirit.ui.theme.SpiritThemeKt
import app.spirit.ui.theme.SpiritTypeScale
import app.spirit.ui.theme.SpiritTypeSpec

import kotlin.ResultKt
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
            val modifier = SizeKt.padding_VpY3zN4(companion, 16.0f, 8.0f)
            // Only the list-item padding (16 by 8) is added here; the card content and callbacks
            // pass through unchanged.
            UpdateCard(card, onLater, onAction, modifier, c, 3072)
        } else c.skipToGroupEnd()
    }

    /** Body for any other `classId`. */
    fun invoke(column: ColumnScopeInstance, c: GapComposer, d: Int) {
        val companion = Modifier.Companion
        if (c.shouldExecute(d and 1, d and 0x11 != 16)) {
            // The outer column fills the full width and is padded by 16 on every side.
            val columnModifier = SizeKt.padding_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 16.0f)
            val columnPolicy: ColumnMeasurePolicy = ColumnKt.columnMeasurePolicy(SizeKt.Top, Alignment.Companion.Start, c, 0)
            // The key hash, composition locals and materialized modifier are read before the node
            // starts, then written onto the node in the same order for every node in this method.
            val columnKeyHash = c.compositeKeyHashCode.hashCode()
            val columnLocals: PersistentCompositionLocalHashMap = c.currentCompositionLocalScope()
            val columnMaterialized = AbsoluteAlignment.materializeModifier(c, columnModifier)
            c.startReusableNode()
            val inserting = c.inserting
            val constructor = LayoutNode.Constructor
            // On first composition a new LayoutNode is created; on recomposition the existing node
            // at this position is reused.
            if (inserting) c.createNode(constructor) else c.useNode()
            val setMeasurePolicy = ComposeUiNode.Companion.SetMeasurePolicy
            Updater.set_impl(c, columnPolicy, setMeasurePolicy)
            val setResolvedCompositionLocals = ComposeUiNode.Companion.SetResolvedCompositionLocals
            Updater.set_impl(c, columnLocals, setResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.Companion.SetCompositeKeyHash
            Updater.set_impl(c, columnKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(c)
            val setModifier = ComposeUiNode.Companion.SetModifier
            Updater.set_impl(c, columnMaterialized, setModifier)

            val centerVertically = Alignment.Companion.CenterVertically
            // The title row places its children from the start and centers them vertically, so the
            // 20-size icon lines up with the text baseline area.
            val rowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(SizeKt.Start, centerVertically, c, 48)
            val rowKeyHash = c.compositeKeyHashCode.hashCode()
            val rowLocals: PersistentCompositionLocalHashMap = c.currentCompositionLocalScope()
            val rowMaterialized = AbsoluteAlignment.materializeModifier(c, companion)
            c.startReusableNode()
            if (c.inserting) c.createNode(constructor) else c.useNode()
            Updater.set_impl(c, rowPolicy, setMeasurePolicy)
            Updater.set_impl(c, rowLocals, setResolvedCompositionLocals)
            Updater.set_impl(c, rowKeyHash, setCompositeKeyHash)
            Updater.reconcile_impl(c)
            Updater.set_impl(c, rowMaterialized, setModifier)
            // The shield icon is always shown in the title row, at size 20 in bluePrimary.
            ResultKt.SpiritIcon__UE9MAk(SpiritIconPaths.ShieldCheck, null, 20.0f, SpiritColors.bluePrimary, 0.0f, c, 3456, 18)
            SizeKt.Spacer(c, SizeKt.width_3ABfNKs(companion, 8.0f))
            val title = card.title
            val bodyMedium: SpiritTypeSpec = SpiritTypeScale.bodyMedium
            val family: FontListFontFamily = SpiritThemeKt.FigtreeFamily
            // The title uses bodyMedium in textPrimary, and detail below uses bodySmall in
            // textSecondary.
            BasicTextKt.BasicText_RWo7tUw(title, null, SpiritThemeKt.style_4WTKRHQ(bodyMedium, SpiritColors.textPrimary), 0, false, 0, 0, c, 0, 1018)
            // Close the title row.
            c.end(true)
            // The 4-high spacer sits inside the column, after the title row closes, separating it
            // from the detail text.
            SizeKt.Spacer(c, SizeKt.height_3ABfNKs(companion, 4.0f))
            BasicTextKt.BasicText_RWo7tUw(card.detail, null, SpiritThemeKt.style_4WTKRHQ(SpiritTypeScale.bodySmall, SpiritColors.textSecondary), 0, false, 0, 0, c, 0, 1018)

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
                SizeKt.Spacer(c, SizeKt.height_3ABfNKs(companion, 12.0f))
                // The track fills the width at height 6 and is clipped to a pill shape by the 999
                // corner radius, with a backgroundCool fill.
                val trackModifier = ImageKt.background_bw27NRU(
                    ClipKt.clip(
                        SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, 1.0f), 6.0f),
                        RoundedCornerShapeKt.RoundedCornerShape_0680j_4(999.0f),
                    ),
                    SpiritColors.backgroundCool, ColorKt.RectangleShape,
                )
                // The track is a Box whose content starts at the top-left corner, and the fill is
                // drawn over it from the start edge.
                val trackPolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion.TopStart, false)
                val trackKeyHash = c.compositeKeyHashCode.hashCode()
                val trackLocals: PersistentCompositionLocalHashMap = c.currentCompositionLocalScope()
                val trackMaterialized = AbsoluteAlignment.materializeModifier(c, trackModifier)
                c.startReusableNode()
                if (c.inserting) c.createNode(constructor) else c.useNode()
                Updater.set_impl(c, trackPolicy, setMeasurePolicy)
                Updater.set_impl(c, trackLocals, setResolvedCompositionLocals)
                Updater.set_impl(c, trackKeyHash, setCompositeKeyHash)
                Updater.reconcile_impl(c)
                Updater.set_impl(c, trackMaterialized, setModifier)
                // The fill width is the progress fraction clamped to 0 to 1: 0.4 fills 40% of the
                // track, 1.5 fills all of it, and -0.2 gives zero width.
                BoxKt.Box(
                    ImageKt.`background$default`(
                        ClipKt.clip(
                            SizeKt.height_3ABfNKs(SizeKt.fillMaxWidth(companion, floatValue.coerceIn(0.0f, 1.0f)), 6.0f),
                            RoundedCornerShapeKt.RoundedCornerShape_0680j_4(999.0f),
                        ),
                        AutoMigration_19_20.`horizontalGradient_8A_3gB4$default`(SpiritGradients.primaryButton),
                    ),
                    c, 0,
                )
                // The first end closes the track Box node, and the second closes the progress
                // replace group.
                c.end(true)
                c.end(false)
            }

            // The spacer and button row appear only when the card has an action label.
            if (card.action != null) {
                c.startReplaceGroup(-1523641448)
                SizeKt.Spacer(c, SizeKt.height_3ABfNKs(companion, 16.0f))
                // The buttons are spaced 12 apart and aligned to the top of the row.
                val buttonRowPolicy: RowMeasurePolicy = RowKt.rowMeasurePolicy(
                    Arrangement.SpacedAligned(12.0f, true, `ZslControlImpl$$ExternalSyntheticLambda1`(12.toByte())),
                    Alignment.Companion.Top, c, 6,
                )
                val buttonRowKeyHash = c.compositeKeyHashCode.hashCode()
                val buttonRowLocals: PersistentCompositionLocalHashMap = c.currentCompositionLocalScope()
                val buttonRowMaterialized = AbsoluteAlignment.materializeModifier(c, companion)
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
                    val laterModifier = RowScope.`weight$default`(1.0f)
                    // The "Later" label is fixed, and a tap calls the captured onLater.
                    BundleCompat.SpiritSecondaryButton("Later", onLater, laterModifier, c, 6, 0)
                } else {
                    c.startReplaceGroup(1362543492)
                }
                c.end(false)
                val action = card.action
                val actionModifier = RowScope.`weight$default`(1.0f)
                // The button text is card.action, and a tap calls onAction.
                BundleCompat.SpiritSecondaryButton(action, onAction, actionModifier, c, 0, 0)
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
