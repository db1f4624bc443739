/*
 * Packs four unrelated no-argument lambdas into one class, choosing the body by classId and
 * casting captured to the type that body expects.
 */
package androidx.datastore.core

import androidx.compose.animation.EnterExitState
import androidx.compose.animation.core.TransitionInstance
import androidx.compose.runtime.MutableState

import java.io.File

/** Several small lambdas sharing one class, picked by [classId]. */
internal class FileStorageCreateConnectionLambda(
    private val captured: Any?,
    private val classId: Byte,
) : () -> Any? {
    /**
     * If classId does not match the captured value's type, the cast throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (classId.toInt()) {
        // Releases the file from the set of active files.
        0 -> {
            val file = captured as File
            // The removal is guarded by activeFilesLock, the same lock used to synchronize access
            // to activeFiles.
            synchronized(FileStorage.activeFilesLock) {
                FileStorage.activeFiles.remove(file.absolutePath)
            }
            Unit
        }
        1 -> {
            (captured as MutableState<Boolean>).value = false
            Unit
        }
        2 -> {
            // This is true only when both the current state and the target state are PostExit,
            // meaning the exit has finished.
            val instance = captured as TransitionInstance
            instance.transitionState.currentState == EnterExitState.PostExit &&
                instance.targetState == EnterExitState.PostExit
        }
        else -> {
            // Here captured produces the File, which must end in .preferences_pb; for example,
            // settings.preferences_pb passes, while settings.pb makes check throw
            // IllegalStateException.
            val file = (captured as () -> Any?).invoke() as File
            val name = file.name
            check(name.substringAfterLast('.', "") == "preferences_pb") {
                "File extension for file: $file does not match required extension for Preferences file: preferences_pb"
            }
            file.absoluteFile
        }
    }
}
