// Stand-in for AndroidX's ProcessLifecycleOwner (androidx.lifecycle, lifecycle-process): the whole
// process's lifecycle, with the counts of started and resumed activities and whether the process's
// pause and stop were sent.
package androidx.lifecycle

class ProcessLifecycleOwner : LifecycleOwner {
    val registry = LifecycleRegistry(this)
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = true
    var stopSent = true
    override val lifecycle: Lifecycle get() = registry
}
