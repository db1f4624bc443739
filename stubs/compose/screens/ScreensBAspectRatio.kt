// Stand-in for Compose foundation's aspectRatio(ratio, matchHeightConstraintsFirst): the stand-in lays
// nothing out, so the second argument changes nothing and the ratio is recorded as the one-argument form does.
package androidx.compose.foundation.layout

import androidx.compose.ui.Modifier

fun Modifier.aspectRatio(ratio: Float, matchHeightConstraintsFirst: Boolean): Modifier = aspectRatio(ratio)
