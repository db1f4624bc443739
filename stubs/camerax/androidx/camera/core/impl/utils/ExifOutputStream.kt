// Stand-in for CameraX's ExifOutputStream (androidx.camera.core.impl.utils): the stream a JPEG is
// written through with its Exif data; here the JPEG bytes pass through unchanged.
package androidx.camera.core.impl.utils

import java.io.FilterOutputStream
import java.io.OutputStream

class ExifOutputStream(out: OutputStream, val exifData: ExifData) : FilterOutputStream(out) {
    override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len) }
}
