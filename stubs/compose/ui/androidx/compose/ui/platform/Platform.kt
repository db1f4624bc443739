// Stand-in for Jetpack Compose UI platform locals (androidx.compose.ui.platform): the host provides
// the Context and the LifecycleOwner.
package androidx.compose.ui.platform

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

val LocalContext = staticCompositionLocalOf<android.content.Context> { error("CompositionLocal LocalContext not present") }
val LocalDensity = staticCompositionLocalOf<Density> { Density(1f) }
val LocalLayoutDirection = staticCompositionLocalOf { LayoutDirection.Ltr }

interface TextToolbar {
    fun hide() {}
}

val LocalTextToolbar = staticCompositionLocalOf<TextToolbar?> { null }
