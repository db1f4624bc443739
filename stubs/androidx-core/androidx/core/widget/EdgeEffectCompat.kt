// Stand-in for AndroidX core's EdgeEffectCompat (androidx.core.widget): the API 31 stretch-overscroll
// calls of EdgeEffect.
package androidx.core.widget

import android.widget.EdgeEffect

object EdgeEffectCompat {
    object Api31Impl {
        @JvmStatic fun getDistance(edgeEffect: EdgeEffect): Float = edgeEffect.distance
        @JvmStatic fun onPullDistance(edgeEffect: EdgeEffect, deltaDistance: Float, displacement: Float): Float =
            edgeEffect.onPullDistance(deltaDistance, displacement)
    }
}
