// Stand-in for Compose UI's DpSize (androidx.compose.ui.unit): a width and a height in dp, as the
// magnifier's size callback (the app's hub CallsLambda5, kind 3) receives them.
package androidx.compose.ui.unit

data class DpSize(val width: Dp, val height: Dp)
