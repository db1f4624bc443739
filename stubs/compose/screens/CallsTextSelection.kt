// Stand-in for Compose foundation's text-selection internals (androidx.compose.foundation.text.selection)
// that the app's hub CallsLambda5 (kinds 1 and 3) uses: how a selection's ends snap, the observer a mouse
// or long-press drag reports to, and the selection magnifier. Nothing is laid out, so the magnifier has no
// center to show and the platform magnifier is applied as given.
package androidx.compose.foundation.text.selection

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/** How the ends of a selection snap: to characters, words or paragraphs, or not at all. */
interface SelectionAdjustment {
    companion object {
        val None = object : SelectionAdjustment {}
    }
}

/** Told where a drag that selects text starts. */
interface MouseSelectionObserver {
    fun onStart(downPosition: Offset, adjustment: SelectionAdjustment): Boolean
}

fun calculateSelectionMagnifierCenterAndroid(manager: TextFieldSelectionManager, magnifierSize: IntSize): Offset = Offset.Unspecified

fun Modifier.animatedSelectionMagnifier(magnifierCenter: () -> Offset, platformMagnifier: (center: () -> Offset) -> Modifier): Modifier =
    then(platformMagnifier(magnifierCenter))
