/*
 * Runs one deferred action per instance: classId, fixed at construction, selects a branch of run,
 * and target is cast to the type that branch expects, so a mismatched pair throws
 * ClassCastException only when run executes. Branches include cancelling a job, sending process
 * lifecycle pause and stop events, saving a queue to shared preferences and finishing a bind
 * request that ran too long.
 */
package androidx.work

import android.content.SharedPreferences
import android.util.Log

import androidx.core.view.`DifferentialMotionFlingController$$ExternalSyntheticLambda0`
import androidx.fragment.app.FragmentManagerImpl
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner

import app.spirit.calls.WebRtcAudioEngineTask
import app.spirit.calls.WebRtcAudioEngine.Round
import app.spirit.identity.BackupMarketOrders
import app.spirit.messenger.MainActivity
import app.spirit.messenger.data.AppSession
import app.spirit.messenger.ui.CameraRecorder
import app.spirit.messenger.ui.SpiritAppTask

import com.google.firebase.messaging.WithinAppServiceConnection.BindRequest

import java.util.ArrayDeque

import kotlinx.coroutines.Job

/**
 * Runs one of several small tasks on [target], chosen by [classId].
 */
class `ListenableFutureKt$$ExternalSyntheticLambda1`(
    private val target: Any?,
    private val classId: Byte,
) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Any classId outside 0 to 8 falls through to the bind request branch.
        when (classId) {
            0.toByte() -> {
                // A null job is allowed and is simply skipped.
                val job = target as Job?
                job?.cancel(null)
            }
            1.toByte() -> {
                val iterator = (target as FragmentManagerImpl).mBackStackChangeListeners.iterator()
                if (iterator.hasNext()) {
                    iterator.next().javaClass
                    `DifferentialMotionFlingController$$ExternalSyntheticLambda0`.m()
                }
            }
            2.toByte() -> {
                val owner = target as ProcessLifecycleOwner
                val registry: LifecycleRegistry = owner.registry
                // ON_PAUSE is sent only when no activity is resumed, and pauseSent records it so
                // the stop check below can require it.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // Stop is sent only after a pause, so with resumedCounter 0 and startedCounter 1
                // just ON_PAUSE is dispatched.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            3.toByte() -> {
                (target as Round).evaluate()
            }
            4.toByte() -> {
                val session: AppSession? = (target as MainActivity).session
                session?.lock()
            }
            5.toByte() -> {
                (target as WebRtcAudioEngineTask).invoke()
            }
            6.toByte() -> {
                (target as CameraRecorder).abandon()
            }
            7.toByte() -> {
                (target as SpiritAppTask).invoke()
            }
            8.toByte() -> {
                val orders = target as BackupMarketOrders
                // Holding the deque's lock while it is read keeps other writers that use the same
                // lock out, so the saved string matches one state of the queue.
                synchronized(orders.shopChatAccount as ArrayDeque<*>) {
                    val editor: SharedPreferences.Editor = (orders.orders as SharedPreferences).edit()
                    val builder = StringBuilder()
                    // Each entry gets a trailing comma, so entries "a" and "b" are stored as
                    // "a,b,".
                    for (s in orders.shopChatAccount as ArrayDeque<String>) {
                        builder.append(s)
                        builder.append(",")
                    }
                    // commit writes synchronously on the calling thread.
                    editor.putString("topic_operation_queue", builder.toString()).commit()
                }
            }
            else -> {
                val request = target as BindRequest
                Log.w(
                    "FirebaseMessaging",
                    "Service took too long to process intent: " + request.intent.action + " finishing."
                )
                // trySetResult, unlike setResult, does not throw if the task was already completed
                // elsewhere.
                request.taskCompletionSource.trySetResult(null)
            }
        }
    }
}
