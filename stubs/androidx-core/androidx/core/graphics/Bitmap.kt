// Stand-in for androidx.core's Bitmap KTX extension (core-ktx's androidx.core.graphics.BitmapKt):
// the scale call the photo preparation uses, handing on to the platform.
@file:JvmName("BitmapKt")

package androidx.core.graphics

import android.graphics.Bitmap

fun Bitmap.scale(width: Int, height: Int, filter: Boolean = true): Bitmap =
    Bitmap.createScaledBitmap(this, width, height, filter)
