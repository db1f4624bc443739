// Stand-in for Jetpack Compose UI layout (androidx.compose.ui.layout): no measuring is done.
@file:JvmName("RulerKt")
package androidx.compose.ui.layout

import androidx.compose.ui.Modifier
import androidx.compose.ui.element

interface MeasurePolicy

interface LayoutCoordinates { val size: androidx.compose.ui.unit.IntSize; val isAttached: Boolean get() = true }

interface ContentScale {
    companion object {
        val Crop: ContentScale = object : ContentScale {}
        val Fit: ContentScale = object : ContentScale {}
        val FillBounds: ContentScale = object : ContentScale {}
        val Inside: ContentScale = object : ContentScale {}
    }
}

fun Modifier.onGloballyPositioned(onGloballyPositioned: (LayoutCoordinates) -> Unit): Modifier = element("onGloballyPositioned", onGloballyPositioned)
fun Modifier.onSizeChanged(onSizeChanged: (androidx.compose.ui.unit.IntSize) -> Unit): Modifier = element("onSizeChanged", onSizeChanged)
