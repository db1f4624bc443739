/*
 * Builds the "Contact requests" list row, with a subtitle worded from pendingCount and a trailing
 * slot that also receives the count.
 */
package app.spirit.ui.screens.contacts

import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import app.spirit.ui.components.SpiritListRow
import app.spirit.ui.components.SpiritBadge
import app.spirit.ui.icons.SpiritIcon
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.theme.SpiritColors

import kotlin.jvm.functions.Function3

class ContactScreensLambda12(
    /** Captured count — surfaces as "None waiting" / "1 waiting for you" / "{N} waiting for you". */
    val pendingCount: Int, val onClick: () -> Unit,
) : Function3<Any?, Any?, Any?, Any?> {
    /** Body. */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        val c = p2 as GapComposer
        val d = p3 as Int
        if (c.shouldExecute(d and 1, d and 0x11 != 16)) {
            // A count of 0 reads "None waiting", 1 reads "1 waiting for you", and any other value
            // uses the number, such as 3 giving "3 waiting for you".
            val subtitle = when (pendingCount) { 0 -> "None waiting"; 1 -> "1 waiting for you"
                else -> "$pendingCount waiting for you" }
            // The trailing badge shows the current pendingCount, and only while there is one.
            SpiritListRow("Contact requests", subtitle = subtitle, onClick = onClick,
                leading = { SpiritIcon(SpiritIconPaths.UserPlus, Modifier, 22.dp, SpiritColors.bluePrimary) },
                trailing = { if (pendingCount > 0) SpiritBadge(pendingCount) })
        }
        else c.skipToGroupEnd()
        // The composable body produces nothing, so Unit is returned to satisfy Function3.
        return Unit
    }
}
