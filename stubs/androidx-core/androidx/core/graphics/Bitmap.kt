// Stand-in for androidx.core's graphics extensions (core-ktx), as far as the app calls them:
// Bitmap.scale, a scaled copy of a bitmap.
package androidx.core.graphics

import android.graphics.Bitmap

/** A copy of this bitmap scaled to [width] x [height], smoothed when [filter] is set. */
fun Bitmap.scale(width: Int, height: Int, filter: Boolean = true): Bitmap =
    Bitmap.createScaledBitmap(this, width, height, filter)
