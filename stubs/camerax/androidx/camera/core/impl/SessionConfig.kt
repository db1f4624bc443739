// Stand-in for CameraX's SessionConfig (androidx.camera.core.impl): the repeating request a use case
// needs (its template and expected frame rates); a validating builder merges several, and is valid
// while their templates agree. The session type (0 regular, 1 high speed) picks the graph's operating mode.
package androidx.camera.core.impl

import android.util.Range

class CaptureConfig(val templateType: Int = -1, val expectedFrameRateRange: Range<Int> = Range(0, 0))

class SessionConfig(val repeatingCaptureConfig: CaptureConfig = CaptureConfig(), val sessionType: Int = 0) {
    class ValidatingBuilder {
        private var template = -1
        private var fps: Range<Int> = Range(0, 0)
        var isValid: Boolean = true
            private set

        fun add(config: SessionConfig) {
            val t = config.repeatingCaptureConfig.templateType
            if (t != -1) {
                if (template != -1 && template != t) isValid = false
                template = maxOf(template, t)
            }
            val r = config.repeatingCaptureConfig.expectedFrameRateRange
            if (r.upper > fps.upper) fps = r
        }

        fun build(): SessionConfig = SessionConfig(CaptureConfig(template, fps))
    }
}
