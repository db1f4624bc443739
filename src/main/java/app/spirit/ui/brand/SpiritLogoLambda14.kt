/*
 * Replays one of several composables that take only a modifier, choosing the target by `id`. It
 * lets one class serve as the recompose callback for all of them. The second argument is cast to
 * `Int` but its value is never read.
 */
package app.spirit.ui.brand

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier

import app.spirit.ui.components.SpiritAppComponentsKt
import app.spirit.ui.screens.onboarding.VerifyScreensKt
import app.spirit.ui.screens.spiritmode.SpiritChatPartsKt

import kotlin.io.CloseableKt

import kotlinx.atomicfu.AtomicFU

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
            0 -> AtomicFU.SpiritBrandRow(modifier, composer, Updater.updateChangedFlags(1))
            1 -> SpiritAppComponentsKt.SpiritDivider(modifier, composer, Updater.updateChangedFlags(1))
            2 -> CloseableKt.SpiritEnvironment(modifier, composer, Updater.updateChangedFlags(1))
            3 -> VerifyScreensKt.OpeningScreen(modifier, composer, Updater.updateChangedFlags(1))
            4 -> VerifyScreensKt.SecureStorageErrorScreen(modifier, composer, Updater.updateChangedFlags(1))
            5 -> VerifyScreensKt.TestBuildBanner(modifier, composer, Updater.updateChangedFlags(1))
            6 -> VerifyScreensKt.ConfigErrorScreen(modifier, composer, Updater.updateChangedFlags(1))
            else -> SpiritChatPartsKt.SpiritHeaderShield(modifier, composer, Updater.updateChangedFlags(1))
        }
        return Unit
    }
}
