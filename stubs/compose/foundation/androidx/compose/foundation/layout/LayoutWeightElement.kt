// Stand-in for Compose's LayoutWeightElement (androidx.compose.foundation.layout): the weight
// modifier element that compiled code builds directly (recorded, not measured).
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier

data class LayoutWeightElement(val weight: Float, val fill: Boolean) : Modifier.Element
