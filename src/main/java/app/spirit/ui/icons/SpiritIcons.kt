/*
 * Icons from path data: the strings are parsed into paths once per call site and drawn by the
 * outline (SpiritIcon) or filled (SpiritFilledIcon) renderer at the given size.
 */
package app.spirit.ui.icons

import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Parses SVG path data (M, L, H, V, C, Q, Z, absolute or relative) into a path. */
fun spiritPath(data: String): AndroidPath {
    val path = AndroidPath()
    val tokens = Regex("[MLHVCQZmlhvcqz]|-?\\d*\\.?\\d+(?:e-?\\d+)?").findAll(data).map { it.value }.toList()
    var i = 0
    var cmd = 'M'
    var x = 0f; var y = 0f; var startX = 0f; var startY = 0f
    fun num() = tokens[i++].toFloat()
    while (i < tokens.size) {
        if (tokens[i][0].isLetter()) cmd = tokens[i++][0]
        val rel = cmd.isLowerCase()
        val ox = if (rel) x else 0f; val oy = if (rel) y else 0f
        when (cmd.uppercaseChar()) {
            'M' -> { x = ox + num(); y = oy + num(); path.moveTo(x, y); startX = x; startY = y; cmd = if (rel) 'l' else 'L' }
            'L' -> { x = ox + num(); y = oy + num(); path.lineTo(x, y) }
            'H' -> { x = ox + num(); path.lineTo(x, y) }
            'V' -> { y = oy + num(); path.lineTo(x, y) }
            'C' -> { val a = ox + num(); val b = oy + num(); val c = ox + num(); val d = oy + num(); x = ox + num(); y = oy + num(); path.cubicTo(a, b, c, d, x, y) }
            'Q' -> { val a = ox + num(); val b = oy + num(); x = ox + num(); y = oy + num(); path.quadraticTo(a, b, x, y) }
            'Z' -> { path.close(); x = startX; y = startY }
            else -> error("Unsupported path command $cmd in $data")
        }
    }
    return path
}

/** An outline icon from path data, [size] square, in [tint]. */
@Composable
fun SpiritIcon(
    paths: List<String>,
    modifier: Modifier = Modifier,
    size: Dp = 22.dp,
    tint: Color = LocalContentColor.current,
    alpha: Float = 1f,
    contentDescription: String? = null,
) {
    val parsed = remember(paths) { paths.map(::spiritPath) }
    val described = if (contentDescription != null) modifier.semantics { this.contentDescription = contentDescription } else modifier
    SpiritIcon(parsed, described.size(size), tint = tint, alpha = alpha)
}

/** A filled icon from path data, [size] square, in [color]. */
@Composable
fun SpiritFilledIcon(paths: List<String>, modifier: Modifier = Modifier, size: Dp = 22.dp, color: Color = LocalContentColor.current) {
    val parsed = remember(paths) { paths.map(::spiritPath) }
    SpiritFilledIcon(parsed, modifier.size(size), 1.7f, color, 1f)
}
