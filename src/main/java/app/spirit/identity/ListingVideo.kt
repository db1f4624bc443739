/*
 * Holds a listing video's duration in milliseconds, sha and poster, with equality and hashing over
 * all three fields.
 */
package app.spirit.identity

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
