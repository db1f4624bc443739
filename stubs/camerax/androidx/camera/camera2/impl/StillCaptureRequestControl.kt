// Stand-in for CameraX's still-capture request control (androidx.camera.camera2.impl): the capture
// requests waiting for a camera, each with the deferred its caller awaits, and the one-at-a-time
// scope the control runs its work on. A request that could not run (the camera was closed) is
// queued again and goes out with the next camera's request control.
package androidx.camera.camera2.impl

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class UseCaseThreads(val sequentialScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1)))

class StillCaptureRequestControl(val threads: UseCaseThreads = UseCaseThreads()) {
    class CaptureRequest(val result: CompletableDeferred<Any?> = CompletableDeferred())

    /** Requests waiting for a request control, oldest first, with the control that last failed them. */
    val pendingRequests = ArrayDeque<Pair<CaptureRequest, UseCaseCameraRequestControl?>>()

    /** Queues [request] again after [failedOn] could not take it. */
    fun retry(request: CaptureRequest, failedOn: UseCaseCameraRequestControl?) {
        pendingRequests.addLast(request to failedOn)
    }
}
