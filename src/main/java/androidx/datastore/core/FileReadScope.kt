/*
 * Reads the preferences file into MutablePreferences and refuses to do so once close has set the
 * flag. A missing file gives an empty MutablePreferences instead of an error.
 */
package androidx.datastore.core

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferencesFileSerializer

import java.io.Closeable
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean

internal open class FileReadScope(val file: File) : Closeable {
    val closed = AtomicBoolean(false)

    open suspend fun readData(): MutablePreferences {
        check(!closed.get()) { "This scope has already been closed." }

        try {
            FileInputStream(file).use { fis ->
                return PreferencesFileSerializer.readFrom(fis)
            }
        } catch (ex: FileNotFoundException) {
            // FileNotFoundException can occur even when the file exists, so the read is tried once
            // more; if that second read fails, the exception propagates.
            if (file.exists()) {
                FileInputStream(file).use { fis ->
                    return PreferencesFileSerializer.readFrom(fis)
                }
            }

            // If the file doesn't exist, that's okay, we just return empty preferences.
            return MutablePreferences(true)
        }
    }

    override fun close() {
        closed.set(true)
    }
}
