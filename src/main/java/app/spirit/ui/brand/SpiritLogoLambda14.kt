/*
 * Replays one of several composables that take only a modifier, choosing the target by `id`. It
 * lets one class serve as the recompose callback for all of them. The second argument is cast to
 * `Int` but its value is never read.
 */
package app.spirit.ui.brand

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import app.spirit.ui.components.SpiritBrandRow
import app.spirit.ui.components.SpiritDivider
import app.spirit.ui.components.SpiritEnvironment
import app.spirit.ui.screens.onboarding.ConfigErrorScreen
import app.spirit.ui.screens.onboarding.OpeningScreen
import app.spirit.ui.screens.onboarding.SecureStorageErrorScreen
import app.spirit.ui.screens.onboarding.TestBuildBanner
import app.spirit.ui.screens.spiritmode.SpiritHeaderShield

/** Recomposition callbacks for composables taking only a modifier; [id] selects which one. */
class SpiritLogoLambda14(
    val modifier: Modifier,
    @Suppress("UNUSED_PARAMETER") changed: Int,
    val id: Byte,
) : Function2<Any?, Any?, Any?> {

    /**
     * The constructor's changed value is not kept, so every branch passes `updateChangedFlags(1)`
     * whatever the original call's flags were.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        val composer = p1 as GapComposer
        p2 as Int
        when (id.toInt()) {
            0 -> SpiritBrandRow(modifier)
            1 -> SpiritDivider(modifier)
            2 -> SpiritEnvironment(modifier)
            3 -> OpeningScreen(modifier)
            4 -> SecureStorageErrorScreen(modifier)
            5 -> TestBuildBanner(modifier)
            6 -> ConfigErrorScreen(modifier)
            else -> SpiritHeaderShield(modifier)
        }
        return Unit
    }
}
