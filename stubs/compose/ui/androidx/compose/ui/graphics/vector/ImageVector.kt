// Stand-in for Jetpack Compose vector images (androidx.compose.ui.graphics.vector): a named vector
// (nothing is drawn).
package androidx.compose.ui.graphics.vector

class ImageVector(val name: String) { override fun toString() = "ImageVector($name)" }
