/*
 * Renders one of three full screens, chosen by classId, from a captured callback and modifier.
 * classId 0 draws ServicesRulesScreen, 1 draws ScreenLockRequiredScreen, and any other id draws
 * SpiritActiveScreen. Every branch ignores p2. The changed
 * constructor argument is not stored and plays no part.
 */
package app.spirit.ui.screens.services

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import app.spirit.ui.screens.onboarding.ScreenLockRequiredScreen
import app.spirit.ui.screens.spiritmode.SpiritActiveScreen

class ServicesScreensKtExternalSyntheticLambda4(
    private val function: Function0<*>,
    private val modifier: Modifier,
    changed: Int,
    private val classId: Byte
) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val unit = Unit
        val modifier = this.modifier
        val function = this.function
        val composer = p1 as GapComposer
        // The composer cast happens before the branch, so every classId requires p1 to be a
        // GapComposer.
        when (this.classId.toInt()) {
            0 -> {
                ServicesRulesScreen(function as Function0<Unit>, modifier)
                return unit
            }
            1 -> {
                ScreenLockRequiredScreen(function as Function0<Unit>, modifier)
                return unit
            }
            else -> {
                SpiritActiveScreen(function as Function0<Unit>, modifier)
                return unit
            }
        }
    }
}
