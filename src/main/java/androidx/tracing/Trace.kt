/*
 * File helpers of the Spirit keyring that the optimizer placed under this name: write replaces a
 * file atomically through a temporary sibling, shred overwrites a file with zeros before deleting
 * it.
 */
package androidx.tracing

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object Trace {
    @JvmStatic
    fun write(file: File, bytes: ByteArray) {
        val temp = File(file.parentFile, file.name + ".tmp")
        temp.writeBytes(bytes)
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    @JvmStatic
    fun shred(file: File) {
        if (!file.exists()) return
        runCatching { file.writeBytes(ByteArray(file.length().toInt())) }
        file.delete()
    }
}
