/*
 * Renders one of two small slots for a contact row, chosen by classId: a size-40 avatar built from
 * row.username, or a shield badge. Either body is skipped when the composer allows it.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.runtime.GapComposer

import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritAvatar
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors

import kotlin.jvm.functions.Function2

class ContactScreensLambda10(
    val row: ContactRowUi,
    val classId: Byte,
) : Function2<Any?, Any?, Any?> {
    /** Dispatch to extracted body per `classId`. */
    override fun invoke(p1: Any?, p2: Any?) = when (classId.toInt()) {
        // The classId is fixed per instance, so each instance always renders the same slot.
        0 -> invokeAvatar(p1 as GapComposer, p2 as Int)
        else -> invokeBadge(p1 as GapComposer, p2 as Int)
    }

    /** Body for `classId = 0`. */
    fun invokeAvatar(c: GapComposer, d: Int) {
        if (c.shouldExecute(d and 1, d and 3 != 2)) SpiritAvatar(row.username, size = 40.dp)
        else c.skipToGroupEnd()
    }

    /** Body for any other `classId`. */
    fun invokeBadge(c: GapComposer, d: Int) {
        if (c.shouldExecute(d and 1, d and 3 != 2)) {
            // The verified and unverified branches open groups with different keys and share one
            // c.end(false), so a change in verified swaps the group cleanly. Only verified rows
            // show the 20-size bluePrimary shield.
            if (row.verified) {
                c.startReplaceGroup(1250542109)
                SpiritIcon(SpiritIconPaths.ShieldCheck, Modifier, 20.dp, SpiritColors.bluePrimary)
            } else {
                c.startReplaceGroup(96168135)
            }
            c.end(false)
        }
        else c.skipToGroupEnd()
    }
}
