// Stand-in for Google Play services' TaskCompletionSource (com.google.android.gms.tasks): completes
// its task once, with a result or a failure.
package com.google.android.gms.tasks

class TaskCompletionSource<T> {
    @Volatile var task: Task<T>? = null
        private set

    fun trySetResult(result: T): Boolean = synchronized(this) { if (task != null) false else { task = Task.of(result); true } }
    fun trySetException(e: Exception): Boolean = synchronized(this) { if (task != null) false else { task = Task.failed(e); true } }
}
