/*
 * Draws the top header for two screens using the shared navigation controller, with the title
 * picked by dummy. Both branches run the same steps: decide whether the group may be skipped,
 * remember a back callback (pop the back stack) keyed on the controller, then call SpiritHeader
 * with only the title and that callback set. Keeping one structure per branch keeps their slot sequences identical.
 */
package app.spirit.messenger.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.GapComposer
import androidx.navigation.NavHostController
import app.spirit.ui.components.SpiritHeader

// dummy selects the header: 0 = "Protected view", otherwise "Video".
class GalleryRoutesHeader(
    private val controller: NavHostController,
    private val dummy: Byte
) : Function2<Any, Any, Unit> {
    /**
     * Both arguments arrive untyped and are cast; a non-GapComposer composerArg or a non-Int
     * changedArg throws ClassCastException.
     */
    override fun invoke(composerArg: Any, changedArg: Any): Unit {
        when (dummy.toInt()) {
            0 -> {
                val composer = composerArg as GapComposer
                val intValue = changedArg as Int
                // The second argument is true unless the low two bits of changedArg equal 2:
                // changedArg 6 gives 6 and 3 = 2, so false, while changedArg 1 gives 1, so true.
                // When shouldExecute returns false, skipToGroupEnd keeps the header from the
                // previous composition.
                if (composer.shouldExecute(intValue and 1, (intValue and 3) != 2)) {
                    val navHostController = this.controller
                    val changedInstance = composer.changedInstance(navHostController)
                    val rememberedValue = composer.rememberedValue()
                    val empty = Composer.Companion.Empty
                    // Remembered against the controller, so SpiritHeader gets the same callback on
                    // every recomposition until a different controller arrives.
                    val onNavigate = if (changedInstance || rememberedValue === empty) {
                        val created: () -> Unit = { navHostController.popBackStack() }
                        composer.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue
                    }
                    SpiritHeader("Protected view", onBack = onNavigate as () -> Unit)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // Mirrors branch 0; only the title differs.
                val composer2 = composerArg as GapComposer
                val intValue2 = changedArg as Int
                if (composer2.shouldExecute(intValue2 and 1, (intValue2 and 3) != 2)) {
                    val navHostController2 = this.controller
                    val changedInstance2 = composer2.changedInstance(navHostController2)
                    val rememberedValue2 = composer2.rememberedValue()
                    val empty2 = Composer.Companion.Empty
                    val onNavigate2 = if (changedInstance2 || rememberedValue2 === empty2) {
                        val created: () -> Unit = { navHostController2.popBackStack() }
                        composer2.updateRememberedValue(created)
                        created
                    } else {
                        rememberedValue2
                    }
                    SpiritHeader("Video", onBack = onNavigate2 as () -> Unit)
                } else {
                    composer2.skipToGroupEnd()
                }
            }
        }
    }
}
