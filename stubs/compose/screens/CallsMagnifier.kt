// Stand-in for Compose foundation's magnifier modifier (androidx.compose.foundation), as the app's hub
// CallsLambda5 (kind 3) builds it: recorded on the modifier with its center and size callbacks; no
// magnifier window is shown.
package androidx.compose.foundation

import androidx.compose.ui.Modifier
import androidx.compose.ui.element
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize

fun Modifier.magnifier(sourceCenter: Density.() -> Offset, onSizeChanged: ((DpSize) -> Unit)? = null): Modifier =
    element("magnifier", sourceCenter, onSizeChanged)
