/*
 * Converts each value from an upstream flow before passing it to downstream, with classId choosing
 * the conversion. Id 0 turns a nullable CallView into a Boolean presence flag. Id 1 turns a list
 * of CameraId into a list of identifiers. Any other id unwraps a DataStore State. VariantCallsFlow
 * builds only ids 0 and 1.
 */
package app.spirit.messenger.variant

import android.util.Log

import androidx.camera.camera2.pipe.CameraId
import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized

import app.spirit.messenger.calls.CallView

import androidx.camera.core.CameraIdentifier

import kotlinx.coroutines.flow.FlowCollector

import okhttp3.internal.`_UtilJvmKt$$ExternalSyntheticLambda0`

class VariantCallsCollector(private val downstream: FlowCollector<Any?>, private val classId: Byte) : FlowCollector<Any?> {
    override suspend fun emit(emitted: Any?) {
        val b = classId
        val collector = downstream
        when (b.toInt()) {
            0 -> {
                // A null emission becomes false and any present call view becomes true.
                val b1 = (emitted as CallView?) != null
                collector.emit(b1)
            }
            1 -> {
                val it = emitted as List<CameraId>
                val list = ArrayList<Any?>()
                for (element in it) {
                    val value = element.value
                    // A failed creation is logged and that camera is skipped, so one bad id does
                    // not stop the rest. An empty input list emits an empty list.
                    val identifier = try {
                        CameraIdentifier.create(value, null, null)
                    } catch (e: Exception) {
                        Log.w("PipePresenceSrc", "Failed to create CameraIdentifier for pipeId: $value", e)
                        null
                    }
                    if (identifier != null) {
                        list.add(identifier)
                    }
                }
                collector.emit(list)
            }
            else -> {
                val t = emitted as State<*>
                // A failed read is rethrown from inside emit as the exception it carries, so no
                // value reaches downstream.
                if (t is ReadException) {
                    throw t.readException
                }
                // Only a Data state forwards a value downstream, and it returns right after.
                if (t is Data) {
                    val value = t.value
                    collector.emit(value)
                    return
                }
                val isFinal = t is Final
                // UnInitialized and Final states take this branch, and any other State subtype
                // goes to the else branch. Neither branch emits.
                if (if (t is UnInitialized) true else isFinal) {
                    val message = "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                    `_UtilJvmKt$$ExternalSyntheticLambda0`.m(message)
                } else {
                    `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.`m$1`()
                }
            }
        }
    }
}
