/*
 * Re-enters SpiritAvatar_942rkJo with the captured title, modifier, size and bitmap. The call also
 * carries the changed and defaults masks; the class id only records which constructor site built
 * the instance.
 */
package app.spirit.ui.components

import androidx.compose.runtime.GapComposer
import androidx.compose.runtime.Updater
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.AndroidImageBitmap
import androidx.compose.ui.unit.Dp

/**
 * Restart lambda that calls the avatar composable again with the captured arguments.
 */
class SpiritAppComponentsLambda45 private constructor(
    private val `classId`: Byte,
    private val `title`: String,
    private val `modifier`: Modifier,
    private val `size`: Float,
    private val `bitmap`: AndroidImageBitmap,
    private val `flags`: Int,
    private val `defaults`: Byte
) : Function2<Any?, Any?, Unit> {
    
    /**
     * Both branches make the identical call, so the class id does not change what is composed.
     */
    override operator fun invoke(composer: Any?, changed: Any?) {
        when (classId.toInt()) {
            0 -> {
                val name = title
                // SpiritAvatar is ordinary Compose source: it takes no composer, flags or defaults.
                SpiritAvatar(name, modifier, Dp(size), bitmap)
            }
            else -> {
                SpiritAvatar(title, modifier, Dp(size), bitmap)
            }
        }
    }
    
    /**
     * Defaults is kept as a byte, so values above 255 lose their high bits.
     */
    constructor(title: String, modifier: Modifier, size: Float, bitmap: AndroidImageBitmap, flags: Int, defaults: Int, classId: Byte) : this(classId, title, modifier, size, bitmap, flags, defaults.toByte())
}
