/*
 * Supplies two composable content blocks for the gallery screen, chosen by classId. One is an add
 * button inside a top-bar row. The other is a notice with an OK button, placed as a lazy-grid
 * item. Clicks go straight to the captured GalleryActions' onAdd or onDismissNotice. Each branch
 * first asks the composer whether it must run, and otherwise skips to the end of its group so the
 * earlier output stays.
 */
package app.spirit.ui.screens.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScopeImpl
import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.unit.dp
import androidx.core.os.BundleCompat

import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors

// classId 0 renders the "add" button of the top bar, any other value the breach notice item.
class GalleryActionsContentLambda(
    private val labels: app.spirit.ui.screens.profile.GalleryActions,
    private val classId: Byte
): Function3<Any?, GapComposer, Int, Unit> {
    override fun invoke(
        p1: Any?,
        composer: GapComposer,
        changed: Int
    ) {
        when (classId) {
            0.toByte() -> {
                // The cast requires p1 to come from a row, but the scope is not read afterwards.
                val `$this$GalleryTopBar` = p1 as RowScope
                // The second argument is false only when the changed bits masked by 0x11 equal
                // exactly 0x10. If shouldExecute returns false, skipToGroupEnd keeps the prior
                // content.
                if (composer.shouldExecute(changed and 1, changed and 0x11 != 0x10)) {
                    app.spirit.ui.components.SpiritIconButton(
                        SpiritIconPaths.Plus,
                        "Add to gallery",
                        labels.onAdd as () -> Unit,
                        Modifier,
                        SpiritColors.bluePrimary,
                    )
                } else composer.skipToGroupEnd()
            }
            else -> {
                // The cast requires the lazy grid's item scope, and like the row scope above it is
                // not read afterwards.
                val `$this$items` = p1 as LazyGridItemScopeImpl
                if (composer.shouldExecute(changed and 1, changed and 0x11 != 0x10)) {
                    val companion = Modifier
                    // The notice column spans the full width, with 16 dp horizontal and 8 dp
                    // vertical padding.
                    val modifier = companion.fillMaxWidth(1.0f).padding(16.0f.dp, 8.0f.dp)
                    val policy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val hashCode = composer.compositeKeyHashCode.hashCode()
                    val map = composer.currentCompositionLocalScope()
                    val materialized = composer.materializeModifier(modifier)
                    // Column node, emitted by hand
                    composer.startReusableNode()
                    // A new node is created only while the composer is inserting content; on
                    // recomposition the existing node is reused.
                    if (composer.inserting) {
                        composer.createNode(ComposeUiNode.Constructor)
                    } else {
                        composer.useNode()
                    }
                    // The measure policy, locals and key hash are written before reconcile_impl
                    // runs, and the materialized modifier only after it.
                    Updater.set_impl(composer, policy, ComposeUiNode.SetMeasurePolicy)
                    Updater.set_impl(composer, map, ComposeUiNode.SetResolvedCompositionLocals)
                    Updater.set_impl(composer, hashCode, ComposeUiNode.SetCompositeKeyHash)
                    Updater.reconcile_impl(composer)
                    Updater.set_impl(composer, materialized, ComposeUiNode.SetModifier)
                    app.spirit.ui.components.SpiritNotice(
                        "Protected viewing of one of your gallery items was interrupted because an additional viewer signal was detected.",
                        Modifier,
                        icon = SpiritIconPaths.ShieldCheck,
                    )
                    Spacer(companion.height(8.0f.dp))
                    app.spirit.ui.components.SpiritSecondaryButton(
                        "OK",
                        labels.onDismissNotice as () -> Unit,
                        Modifier,
                    )
                    // Closes the node opened by startReusableNode, so the notice, spacer and
                    // button above become its children, stacked from the top.
                    composer.end(true)
                } else composer.skipToGroupEnd()
            }
        }
    }
}
