/*
 * Lets Android media APIs read a byte array by position, returning -1 once the position reaches
 * the end.
 */
package app.spirit.messenger.ui

import android.media.MediaDataSource

/** Serves an in-memory byte array as a media source. */
class MemorySource(private val bytes: ByteArray) : MediaDataSource() {
    override fun getSize(): Long = bytes.size.toLong()
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= bytes.size) return -1
        // Clamps to the remaining bytes: with 100 bytes, position 90 and size 32, it copies 10.
        val n = minOf(size.toLong(), bytes.size - position).toInt()
        System.arraycopy(bytes, position.toInt(), buffer, offset, n)
        return n
    }
    override fun close() {}
}
