/*
 * Returns trimmed user text, or null when it is blank, holds control or bidi-formatting
 * characters, or runs too long.
 */
package app.spirit.identity

/** Checks and normalises user text. */
object GalleryText {
    /**
     * Newline (u000a) is left out so that multiline text can pass.
     */
    private val CONTROL =
        Regex("[\\u0000-\\u0009\\u000b-\\u001f\\u007f\\u202a-\\u202e\\u2066-\\u2069]")

    /** Trimmed text within [maxLength] code points, or null. */
    fun clean(s: String, maxLength: Int, multiline: Boolean): String? {
        val t = s.trim()
        if (t.isEmpty() || CONTROL.containsMatchIn(t)) return null
        if (!multiline && '\n' in t) return null
        val scalars = t.codePointCount(0, t.length)
        return if (scalars <= maxLength) t else null
    }
}
