/*
 * Draws a header from the stored title and back callback, and skips when the composer reports
 * unchanged inputs. Both case values run the same body.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.GapComposer
import app.spirit.ui.components.SpiritHeader

/** Header content showing [title] with a back action. */
class PhotoCameraLambda4(
    val title: String,
    val onBack: Function0<Unit>,
    val caseId: Byte,
) : (GapComposer, Int) -> Unit {
    override fun invoke(composer: GapComposer, changed: Int) {
        when (caseId.toInt()) {
            0 -> {
                // shouldExecute receives the lowest changed bit and whether the two low bits
                // differ from 2. When it returns false, skipToGroupEnd keeps the header emitted on
                // the previous pass.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader(title, onBack = onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    SpiritHeader(title, onBack = onBack)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
