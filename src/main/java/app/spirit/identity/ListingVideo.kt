/*
 * Holds a listing video's duration in milliseconds, sha and poster, with equality and hashing over
 * all three fields.
 */
package app.spirit.identity

import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`

class ListingVideo(
    val durationMs: Long,
    val sha: String,
    val poster: String,
) {
    companion object {
        /**
         * Matches exactly 64 lowercase hex digits and nothing else.
         */
        val HEX64 = Regex("^[0-9a-f]{64}$")

        // Reads a listing video from a decoded map; a non-map value returns null without calling
        // m. sha and poster must both be strings matching ListingVideo.HEX64, otherwise m is
        // called with bad video and null returned. durationMs is kept only as a Long within
        // 0..31000; 40000L, or 5000 as an Int, both become 0.
        @JvmStatic
        internal fun parse(value: Any?): ListingVideo? {
            val map = value as? Map<*, *> ?: return null
            var sha = map["sha"] as? String
            if (sha != null) {
                val hex = ListingVideo.HEX64
                if (!hex.matches(sha)) {
                    sha = null
                }
                if (sha != null) {
                    var poster = map["poster"] as? String
                    if (poster != null) {
                        if (!hex.matches(poster)) {
                            poster = null
                        }
                        if (poster != null) {
                            val duration = map["durationMs"] as? Long
                            var durationMs = 0L
                            if (duration != null && duration in 0L..31000L) {
                                durationMs = duration
                            }
                            return ListingVideo(durationMs, sha, poster)
                        }
                    }
                    `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("bad video")
                    return null
                }
            }
            `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m("bad video")
            return null
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ListingVideo) return false
        if (sha != other.sha) return false
        if (poster != other.poster) return false
        if (durationMs != other.durationMs) return false
        return true
    }

    override fun hashCode(): Int {
        var result = sha.hashCode()
        result = 31 * result + poster.hashCode()
        result = 31 * result + durationMs.hashCode()
        return result
    }

    override fun toString(): String = "ListingVideo(sha=$sha, poster=$poster, durationMs=$durationMs)"
}
