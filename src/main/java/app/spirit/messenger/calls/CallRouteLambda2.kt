/*
 * Draws one Compose block chosen by classId and passes the stored function as its single action.
 * For headers that action is the back handler, for the top bar it handles clicks on the
 * new-conversation button, and it is also the argument given to CallOverlay and DarkButton. Most
 * branches draw a SpiritHeader with a fixed title, one draws a top bar row, and a few hand off to
 * other composables. The header branches skip their content when the runtime says nothing changed.
 */
package app.spirit.messenger.calls

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.GapComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.spirit.ui.components.SpiritBrandRow
import app.spirit.ui.components.SpiritFilledIconButton
import app.spirit.ui.components.SpiritHeader
import app.spirit.ui.icons.SpiritIconPaths
import app.spirit.ui.screens.spiritmode.DarkButton

class CallRouteLambda2(
    private val function: () -> Unit,
    private val classId: Byte,
): (GapComposer, Int) -> Any {

    override fun invoke(composer: GapComposer, flags: Int): Any {
        when(this.classId.toInt()) {
            // Classes 0, 1 and 2 show the same overlay and ignore flags.
            0, 1, 2 -> CallOverlay(this.function)
            // The header is drawn only when shouldExecute accepts bit 0 of flags and the test that
            // the low two bits differ from 2. Otherwise skipToGroupEnd leaves the group's earlier
            // output in place. For flags 2 the second argument is false, and for 3 it is true.
            3 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Record a video",
                    onBack = this.function) else composer.skipToGroupEnd()
            }
            4 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Find a contact",
                    onBack = this.function) else composer.skipToGroupEnd()
            }
            5 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2)) {
                // The row fills the width, is at least 56 dp tall and centres its children
                // vertically.
                Row(
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Weight 1 gives the brand all the width the button leaves, which pushes the
                    // button to the end.
                    SpiritBrandRow(Modifier.weight(1f))
                    SpiritFilledIconButton(SpiritIconPaths.Plus, "New conversation", function, null)
                }
            } else composer.skipToGroupEnd() }
            6 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Contact requests",
                    onBack = this.function) else composer.skipToGroupEnd()
            }
            7 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("My QR code",
                    onBack = this.function) else composer.skipToGroupEnd()
            }
            8 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Locked chats",
                    onBack = this.function) else composer.skipToGroupEnd()
            }
            9 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Account",
                    onBack = this.function) else composer.skipToGroupEnd() }
            // Class 10, like classes 12 to 14, shows a header with an empty title and only the
            // back action.
            10 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("",
                    onBack = this.function) else composer.skipToGroupEnd() }
            11 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Help & Support",
                    onBack = this.function) else composer.skipToGroupEnd() }
            12, 13, 14 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("",
                    onBack = this.function) else composer.skipToGroupEnd() }
            15 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Open Source Licences",
                    onBack = this.function) else composer.skipToGroupEnd() }
            16 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                SpiritHeader("Seller dashboard",
                    onBack = this.function) else composer.skipToGroupEnd() }
            17 -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2)) {
                SpiritHeader(
                    title = "Spirit Services rules",
                    onBack = this.function,
                )
            } else {
                composer.skipToGroupEnd()
            } }
            // Class 18 hands the function to DarkButton with no skip check here.
            18 ->  { DarkButton(this.function) }
            else -> { if (composer.shouldExecute(flags and 1, flags and 3 != 2))
                // Every other class, including negative byte values, shows the Protected Media
                // header.
                SpiritHeader("Protected Media",
                    onBack = this.function) else composer.skipToGroupEnd() }
        }
       // The result is always Unit, because the call is made only for what it composes.
       return Unit
    }
}
