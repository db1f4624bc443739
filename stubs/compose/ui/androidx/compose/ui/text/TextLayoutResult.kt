// Stand-in for Compose's text layout result (androidx.compose.ui.text): the laid-out paragraph's
// lines, given by the offset each line ends at, and the line an offset falls on.
package androidx.compose.ui.text

class MultiParagraph(private val lineEnds: IntArray) {
    val lineCount: Int get() = lineEnds.size
    fun getLineForOffset(offset: Int): Int {
        val line = lineEnds.indexOfFirst { offset < it }
        return if (line >= 0) line else (lineEnds.size - 1).coerceAtLeast(0)
    }
}

class TextLayoutResult(val multiParagraph: MultiParagraph)
