// Stand-in for CameraX's ExifData (androidx.camera.core.impl.utils): Exif attributes by name, kept
// in four directories (primary, Exif, GPS, interoperability). Names are not sorted into their
// directories here: every attribute set goes to the primary one.
package androidx.camera.core.impl.utils

import java.util.Enumeration

class ExifData(val attributes: List<Map<String, String>>) {
    class Builder {
        @JvmField val mAttributes: List<MutableMap<String, String>> = List(4) { LinkedHashMap() }

        fun setAttributeInternal(name: String, value: String?, attributes: List<MutableMap<String, String>>) {
            if (value == null) attributes[0].remove(name) else attributes[0][name] = value
        }

        fun setAttributeIfMissing(name: String, value: String, attributes: List<*>) {
            @Suppress("UNCHECKED_CAST")
            val directories = attributes as List<MutableMap<String, String>>
            if (directories.none { it.containsKey(name) }) directories[0][name] = value
        }

        /** Orientation tag for a rotation of 0, 90, 180 or 270 degrees (1, 6, 3, 8). */
        fun setOrientationDegrees(degrees: Int): Builder {
            val orientation = when (((degrees % 360) + 360) % 360) { 90 -> "6"; 180 -> "3"; 270 -> "8"; else -> "1" }
            setAttributeInternal("Orientation", orientation, mAttributes)
            return this
        }
    }

    companion object {
        const val COMPONENTS_CONFIGURATION_YCBCR = "1,2,3,0"
    }
}

/** The builder's directories, one after the other. */
class `ExifData$Builder$3`(builder: ExifData.Builder) : Enumeration<Map<String, String>> {
    private val directories = builder.mAttributes.iterator()
    override fun hasMoreElements(): Boolean = directories.hasNext()
    override fun nextElement(): Map<String, String> = directories.next()
}
