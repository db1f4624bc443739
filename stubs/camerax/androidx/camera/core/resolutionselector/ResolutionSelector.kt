// Stand-in for CameraX resolution selection (androidx.camera.core.resolutionselector): the wished
// aspect ratio and size a use case carries; the stand-in camera has no sizes to choose from.
package androidx.camera.core.resolutionselector

import android.util.Size

class AspectRatioStrategy(val preferredAspectRatio: Int, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_NONE = 0
        const val FALLBACK_RULE_AUTO = 1
        @JvmField val RATIO_4_3_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(0, FALLBACK_RULE_AUTO)
        @JvmField val RATIO_16_9_FALLBACK_AUTO_STRATEGY = AspectRatioStrategy(1, FALLBACK_RULE_AUTO)
    }
}

class ResolutionStrategy(val boundSize: Size?, val fallbackRule: Int) {
    companion object {
        const val FALLBACK_RULE_NONE = 0
        const val FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1
        const val FALLBACK_RULE_CLOSEST_HIGHER = 2
        const val FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER = 3
        const val FALLBACK_RULE_CLOSEST_LOWER = 4
    }
}

class ResolutionSelector private constructor(
    val aspectRatioStrategy: AspectRatioStrategy,
    val resolutionStrategy: ResolutionStrategy?,
) {
    class Builder {
        private var aspect = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY
        private var resolution: ResolutionStrategy? = null
        fun setAspectRatioStrategy(strategy: AspectRatioStrategy): Builder = apply { aspect = strategy }
        fun setResolutionStrategy(strategy: ResolutionStrategy): Builder = apply { resolution = strategy }
        fun build(): ResolutionSelector = ResolutionSelector(aspect, resolution)
    }
}
