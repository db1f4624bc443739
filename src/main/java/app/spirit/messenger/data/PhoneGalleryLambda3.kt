/*
 * Dispatches one untyped four-argument call to an action picked by classId: a decrypt over a byte
 * stream, building a text selection behaviour object, a no-op, or drawing one of two square grid
 * cells in Compose. Each branch casts the arguments it needs, so arguments of the wrong type throw
 * ClassCastException.
 */
package app.spirit.messenger.data

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.PlatformSelectionBehaviorsImpl
import androidx.compose.foundation.text.selection.SelectedTextType
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.intl.LocaleList

import app.spirit.ui.screens.onboarding.IntroScreensLambda2
import app.spirit.ui.screens.services.`MarketGridKt$$ExternalSyntheticLambda0`
import app.spirit.ui.theme.SpiritColors

import java.io.ByteArrayInputStream

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.functions.Function4

class PhoneGalleryLambda3(val classId: Byte) : Function4<Any?, Any?, Any?, Any?, Any?> {
    /**
     * Any classId above 3 lands in the else branch, so the full-width cell is also the default.
     */
    override operator fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? = when (classId.toInt()) {
        // The first byte array is wrapped in a fresh stream; the other two arrays and the Long are
        // passed through unchanged.
        0 -> CaptureArtifactCrypto.decrypt(ByteArrayInputStream(p1 as ByteArray), p2 as ByteArray, p3 as ByteArray, p4 as Long)
        1 -> PlatformSelectionBehaviorsImpl(p1 as CoroutineContext, p2 as Context, p3 as SelectedTextType, p4 as LocaleList)
        2 -> Unit
        3 -> {
            val composer = p3 as Composer
            val changed = p4 as Int
            // Square grid cell with a soft background
            if (composer.shouldExecute(changed and 1, (changed and 0x81) != 128)) {
                val modifier = Modifier.aspectRatio(1.0f, false).background(SpiritColors.surfaceSoft, RectangleShape)
                var properties = composer.rememberedValue()
                // The semantics block is built on first composition and cached in the slot, so
                // recompositions reuse that same instance.
                if (properties === Composer.Empty) {
                    properties = IntroScreensLambda2(25)
                    composer.updateRememberedValue(properties)
                }
                @Suppress("UNCHECKED_CAST")
                Box(modifier.semantics(false, properties as SemanticsPropertyReceiver.() -> Unit))
            } else {
                // Skipping keeps the cell emitted earlier.
                composer.skipToGroupEnd()
            }
            Unit
        }
        else -> {
            val composer = p3 as Composer
            val changed = p4 as Int
            // Full-width square grid cell with a soft background
            if (composer.shouldExecute(changed and 1, (changed and 0x81) != 128)) {
                // Unlike branch 3, this cell first fills the parent's width, so its side equals
                // that width.
                val modifier = Modifier.fillMaxWidth(1.0f).aspectRatio(1.0f, false).background(SpiritColors.surfaceSoft, RectangleShape)
                var properties = composer.rememberedValue()
                if (properties === Composer.Empty) {
                    properties = `MarketGridKt$$ExternalSyntheticLambda0`(10)
                    composer.updateRememberedValue(properties)
                }
                @Suppress("UNCHECKED_CAST")
                Box(modifier.semantics(false, properties as SemanticsPropertyReceiver.() -> Unit))
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
