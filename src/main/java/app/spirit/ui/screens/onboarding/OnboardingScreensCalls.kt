/*
 * The kit's components in the calling form of compiled code, as OnboardingScreensLambda0 calls
 * them: content as a ComposableLambdaImpl, then the composer, the change flags and the mask of
 * parameters left at their defaults (a defaulted argument arrives as null or zero). The buttons are
 * the statics R8 moved into BundleCompat. Every call draws the kit's own component.
 */
package app.spirit.ui.screens.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.Modifier
import androidx.core.os.BundleCompat
import app.spirit.ui.components.SpiritNoticeTone
import app.spirit.ui.components.SpiritCard as KitCard
import app.spirit.ui.components.SpiritCentered as KitCentered
import app.spirit.ui.components.SpiritFormColumn as KitFormColumn
import app.spirit.ui.components.SpiritNotice as KitNotice
import app.spirit.ui.components.SpiritPrimaryButton as KitPrimaryButton
import app.spirit.ui.components.SpiritSecondaryButton as KitSecondaryButton

/** Whether parameter [index] was left at its default in [mask]. */
private fun defaulted(mask: Int, index: Int): Boolean = mask and (1 shl index) != 0

fun SpiritFormColumn(modifier: Modifier?, content: ComposableLambdaImpl, composer: Composer, changed: Int, default: Int) =
    KitFormColumn(if (modifier == null || defaulted(default, 0)) Modifier else modifier) { content(this) }

fun SpiritCentered(modifier: Modifier, content: ComposableLambdaImpl, composer: Composer, changed: Int) =
    KitCentered(modifier) { content(this) }

fun SpiritCard(modifier: Modifier?, content: ComposableLambdaImpl, composer: Composer, changed: Int, default: Int) =
    KitCard(if (modifier == null || defaulted(default, 0)) Modifier else modifier) { content(this) }

fun SpiritNotice(message: String?, modifier: Modifier?, tone: SpiritNoticeTone?, icon: List<String>?, composer: Composer, changed: Int, default: Int) =
    KitNotice(
        message.orEmpty(),
        if (modifier == null || defaulted(default, 1)) Modifier else modifier,
        if (tone == null || defaulted(default, 2)) SpiritNoticeTone.Calm else tone,
        if (defaulted(default, 3)) null else icon,
    )

fun BundleCompat.SpiritSecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier?, composer: Composer, changed: Int, default: Int) =
    KitSecondaryButton(text, onClick, if (modifier == null || defaulted(default, 2)) Modifier else modifier)

fun BundleCompat.SpiritPrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier?, enabled: Boolean, loading: Boolean, destructive: Boolean,
    composer: Composer, changed: Int, default: Int,
) = KitPrimaryButton(
    text, onClick,
    if (modifier == null || defaulted(default, 2)) Modifier.fillMaxWidth() else modifier,
    if (defaulted(default, 3)) true else enabled,
    if (defaulted(default, 4)) false else loading,
    if (defaulted(default, 5)) false else destructive,
)
